/*
 * Tells whether a snapshot holds full metrics or only a partial aggregate, with boolean string
 * tests and a parser.
 */
package com.melvodor.nuxeo.importer.object.enums;

/**
 * Enumeration for identifying if a snapshot is complete metrics of the aggregated partial snapshot.
 */
public enum SnapshotState {

    PARTIALLY_COMPLETED, COMPLETED;

    public static boolean isValid(String value) {
        return BaseEnum.isValid(SnapshotState.class, value);
    }

    public static String allValues() {
        return BaseEnum.allValues(SnapshotState.class);
    }

    /**
     * These checks return false for null or any other text; for example "completed" matches
     * isComplete but not isPartiallyComplete.
     */
    public static boolean isPartiallyComplete(String v) {
        return PARTIALLY_COMPLETED.name().equalsIgnoreCase(v);
    }

    public static boolean isComplete(String v) {
        return COMPLETED.name().equalsIgnoreCase(v);
    }

    /**
     * Case-insensitive; null and unknown values become IllegalArgumentException.
     */
    public static SnapshotState fromString(String value) {
        try {
            return valueOf(value.toUpperCase());
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new IllegalArgumentException("Unknown import report state: " + value, e);
        }
    }

}
