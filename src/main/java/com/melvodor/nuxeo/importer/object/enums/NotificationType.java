/*
 * Names the ways import results are delivered and maps strings onto them without regard to case.
 */
package com.melvodor.nuxeo.importer.object.enums;

public enum NotificationType {

    /**
     * Email the result details
     */
    EMAIL,


    /**
     * Create the result as a file in the log folder
     */
    ERROR_LOG;

    public static boolean isValid(String value) {
        return BaseEnum.isValid(NotificationType.class, value);
    }

    public static String allValues() {
        return BaseEnum.allValues(NotificationType.class);
    }

    /**
     * Compares by parsing the argument, so EMAIL.eq("email") is true, but a null or unrecognised
     * string throws IllegalArgumentException instead of returning false.
     */
    public final boolean eq(String other) {
        return this == fromString(other);
    }

    public static NotificationType fromString(String value) {
        try {
            return valueOf(value.toUpperCase());
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new IllegalArgumentException("Unknown notification type: " + value, e);
        }
    }

}
