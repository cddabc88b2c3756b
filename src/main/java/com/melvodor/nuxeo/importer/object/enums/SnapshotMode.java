/*
 * Selects how a statistics snapshot is produced: by fresh calculation, from existing child
 * snapshots, or a mix of both. Offers a null-tolerant string test for each mode plus a parser that
 * throws.
 */
package com.melvodor.nuxeo.importer.object.enums;

public enum SnapshotMode {
    CALCULATE, AGGREGATE, AGGREGATE_OR_CALCULATE, CALCULATE_AND_AGGREGATE;

    public static boolean isValid(String value) {
        return BaseEnum.isValid(SnapshotMode.class, value);
    }

    public static String allValues() {
        return BaseEnum.allValues(SnapshotMode.class);
    }

    /*
 * The snapshot will be computed first. The data from the computed snapshot will be aggregated.
 *
 * The aggregated data will be used for logging
 */
    public static boolean isCalculateAndAggregateMode(String v) {
        // Each is* test compares the whole enum name ignoring case, so "calculate_and_aggregate"
        // matches and null simply yields false.
        return CALCULATE_AND_AGGREGATE.name().equalsIgnoreCase(v);
    }

    /*
     * This mode piggybacks on the child snaps, if the already exist. If not,
     * uses the calculate mode instead.
     */
    public static boolean isAggregateOrCalculateMode(String v) {
        // Matching is on the full name, so "AGGREGATE" does not satisfy this test and
        // "AGGREGATE_OR_CALCULATE" does not satisfy isAggregateMode.
        return AGGREGATE_OR_CALCULATE.name().equalsIgnoreCase(v);
    }

    /*
     * This mode only works for creating parent snapshot and only based on the child snapshots. If the child
     * snapshots for the checked period are not yet in place will break the flow.
     */
    public static boolean isAggregateMode(String v) {
        return AGGREGATE.name().equalsIgnoreCase(v);
    }

    /*
     * This mode is used to compute snapshots and ignore existing ones. Childless duplicates not considered.
     */
    public static boolean isCalculateMode(String v) {
        return CALCULATE.name().equalsIgnoreCase(v);
    }

    /**
     * Unlike the is* tests, a null or unknown value is rethrown as IllegalArgumentException.
     */
    public static SnapshotMode fromString(String value) {
        try {
            return valueOf(value.toUpperCase());
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new IllegalArgumentException("Unknown import report state: " + value, e);
        }
    }
}
