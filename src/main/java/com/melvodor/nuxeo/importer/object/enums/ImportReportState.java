/*
 * Lists the lifecycle states an import report can be in. Validity checks and value listing are
 * delegated to BaseEnum, while fromString does its own case-insensitive lookup.
 */
package com.melvodor.nuxeo.importer.object.enums;

public enum ImportReportState {

    /**
     * Bulk loading that has not yet completed in full but can be submitted for processing
     */
    LOADING,
    /**
     * Loading of the import file is complete and the processing stream will pick it up shortly which will make it RUNNING.
     */
    PENDING,
    RUNNING,
    COMPLETED,
    /**
     * Stream processing is complete. Can investigate errors by looking up <code>&lt;lineErrors&gt;</code> child.
     */
    FAILED,
    CANCELLED,
    /**
     * Rollback is currently executing
     */
    ROLLBACK,
    ROLLBACK_COMPLETED;

    public static boolean isValid(String value) {
        return BaseEnum.isValid(ImportReportState.class, value);
    }

    public static String allValues() {
        return BaseEnum.allValues(ImportReportState.class);
    }

    /**
     * Upper-cases the input before valueOf, so "running" gives RUNNING; null and unknown names
     * both surface as IllegalArgumentException carrying the original cause.
     */
    public static ImportReportState fromString(String value) {
        try {
            return valueOf(value.toUpperCase());
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new IllegalArgumentException("Unknown import report state: " + value, e);
        }
    }

}
