/*
 * Defines the time buckets of import statistics, with HOURLY under DAILY and DAILY under both
 * WEEKLY and MONTHLY. Offers string checks and a lookup of the next finer bucket.
 */
package com.melvodor.nuxeo.importer.object.enums;

public enum ImportStatGranularity implements BaseEnum {
    HOURLY, DAILY, WEEKLY, MONTHLY;

    public static boolean isValid(String value) {
        return BaseEnum.isValid(ImportStatGranularity.class, value);
    }

    public static String allValues() {
        return BaseEnum.allValues(ImportStatGranularity.class);
    }

    /**
     * equalsIgnoreCase returns false for null, so isHourly and isMonthly never throw, unlike
     * fromString.
     */
    public static boolean isHourly(String v) {
        return HOURLY.name().equalsIgnoreCase(v);
    }

    public static boolean isMonthly(String v) {
        return MONTHLY.name().equalsIgnoreCase(v);
    }

    public static ImportStatGranularity fromString(String value) {
        try {
            return valueOf(value.toUpperCase());
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new IllegalArgumentException("Unknown import stat granularity: " + value, e);
        }
    }

    /**
     * Uses hierarchy of the granularity types to derive the next lower or if can not be done - null.
     */
    public static String getChildGranularity(String granularity) {
        // Throws IllegalArgumentException for null or unknown input; otherwise MONTHLY and WEEKLY
        // give "DAILY", DAILY gives "HOURLY", and HOURLY, the finest level, gives null.
        final ImportStatGranularity g = fromString(granularity);
        return switch (g) {
            case HOURLY -> null;
            case DAILY -> HOURLY.name();
            case WEEKLY, MONTHLY -> DAILY.name();
        };
    }

}
