/*
 * Output formats for reports, parsed from strings without regard to case.
 */
package com.melvodor.nuxeo.importer.object.enums;

public enum ReportFormat {

    TEXT, PDF, HTML;

    public static boolean isValid(String value) {
        return BaseEnum.isValid(ReportFormat.class, value);
    }

    public static String allValues() {
        return BaseEnum.allValues(ReportFormat.class);
    }

    /**
     * PDF.eq("pdf") is true; null or unknown names throw IllegalArgumentException from fromString
     * rather than yielding false.
     */
    public final boolean eq(String other) {
        return this == fromString(other);
    }

    public static ReportFormat fromString(String value) {
        try {
            return valueOf(value.toUpperCase());
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new IllegalArgumentException("Unknown format: " + value, e);
        }
    }

}
