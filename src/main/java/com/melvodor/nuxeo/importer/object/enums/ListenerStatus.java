/*
 * Two-state outcome of a listener run, with string validation and listing delegated to BaseEnum.
 */
package com.melvodor.nuxeo.importer.object.enums;

public enum ListenerStatus {
    SUCCESS,
    FAILURE;

    public static boolean isValid(String value) {
        return BaseEnum.isValid(ListenerStatus.class, value);
    }

    public static String allValues() {
        return BaseEnum.allValues(ListenerStatus.class);
    }

    /**
     * Case-insensitive lookup; null or unknown text becomes IllegalArgumentException.
     */
    public static ListenerStatus fromString(String value) {
        try {
            return valueOf(value.toUpperCase());
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new IllegalArgumentException("Unknown listener status: " + value, e);
        }
    }

}
