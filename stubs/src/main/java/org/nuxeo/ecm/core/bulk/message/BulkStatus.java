/*
 * Stand-in of the host's bulk status (not the real one): a snapshot of where a bulk command is —
 * its state, counts, error and times.
 */
package org.nuxeo.ecm.core.bulk.message;

import java.time.Instant;

/**
 * An immutable snapshot whose fields are all set once by this constructor, with no setters,
 * whereas the library's bulk status is filled in through setters.
 */
public class BulkStatus {

    public enum State {
        UNKNOWN, SCHEDULED, RUNNING, COMPLETED, ABORTED
    }

    private final String id;

    private final String action;

    private final State state;

    private final long total;

    private final long processed;

    private final long errorCount;

    private final int errorCode;

    private final String errorMessage;

    private final Instant submitTime;

    private final Instant processingStartTime;

    private final Instant completedTime;

    public BulkStatus(String id, String action, State state, long total, long processed, long errorCount,
            int errorCode, String errorMessage, Instant submitTime, Instant processingStartTime, Instant completedTime) {
        this.id = id;
        this.action = action;
        this.state = state;
        this.total = total;
        this.processed = processed;
        this.errorCount = errorCount;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.submitTime = submitTime;
        this.processingStartTime = processingStartTime;
        this.completedTime = completedTime;
    }

    public String getId() {
        return id;
    }

    public String getAction() {
        return action;
    }

    public State getState() {
        return state;
    }

    public long getTotal() {
        return total;
    }

    /** Documents handed to the action, failed ones included. */
    public long getProcessed() {
        return processed;
    }

    public long getErrorCount() {
        return errorCount;
    }

    /** 0 when no error, otherwise 1. */
    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Instant getSubmitTime() {
        return submitTime;
    }

    public Instant getProcessingStartTime() {
        return processingStartTime;
    }

    public Instant getCompletedTime() {
        return completedTime;
    }

    /** From the start of processing to completion (or now while running); 0 before it starts. */
    public long getProcessingDurationMillis() {
        if (processingStartTime == null) {
            return 0;
        }
        Instant end = completedTime != null ? completedTime : Instant.now();
        return end.toEpochMilli() - processingStartTime.toEpochMilli();
    }

    @Override
    public String toString() {
        return "BulkStatus{" + id + ", " + action + ", " + state + ", total=" + total + ", processed=" + processed
                + ", errors=" + errorCount + (errorMessage == null ? "" : ", error=" + errorMessage) + "}";
    }
}
