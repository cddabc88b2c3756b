/*
 * Result of a rollback: the bulk command's id, status and counters, the query used and a snapshot
 * of each report, with Lombok generating the accessors.
 */
package com.melvodor.nuxeo.importer.automation;

import java.time.Instant;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RollBackResponse {
    private String commandId;
    private Long processed;
    private Long errors;
    private int errorCode;
    private String state;
    private Instant completedTime;
    private Double duration;
    private Long rate;
    private String query;
    private List<RollbackResponseDocInfo> reports;
}
