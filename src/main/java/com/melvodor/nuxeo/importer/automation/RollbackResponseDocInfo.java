/*
 * Snapshot of a report's id, path, source file name, line total, creation time and creator, copied
 * in the constructor so the rollback response keeps them after the report's stats are reset.
 */
package com.melvodor.nuxeo.importer.automation;

import com.melvodor.nuxeo.importer.adapter.LimuImportReportAdapter;

import java.util.Calendar;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RollbackResponseDocInfo {

    /**
     * Captures the report values the response needs.
     */
    public RollbackResponseDocInfo(LimuImportReportAdapter report) {
        id = report.getId();
        path = report.getPath();
        sourceFileName = report.getSourceFileName();
        totalLines = report.getTotalLines();
        created = report.getCreated();
        creator = report.getCreator();
    }

    String id;
    String path;
    String sourceFileName;
    Long totalLines;
    Calendar created;
    String creator;
}
