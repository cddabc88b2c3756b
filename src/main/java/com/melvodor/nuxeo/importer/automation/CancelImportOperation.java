/*
 * Automation operation that works on a single report document. It checks the caller's access,
 * adapts the document and accepts it only in an allowed state, then sets the state, finalized flag
 * and message through the adapter and saves once. The framework injects the context, session and
 * optional failureMessage before calling run.
 */
package com.melvodor.nuxeo.importer.automation;

import com.melvodor.nuxeo.importer.adapter.LimuImportReportAdapter;
import com.melvodor.nuxeo.utils.NuxeoUtils;

import java.util.List;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.automation.OperationException;
import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;

/**
 * Cancels a pending, running or rolling-back import given its report document.
 * Transitions the report to CANCELLED, finalizes it and records the failure
 * message. Records already queued for creation continue processing.
 */
@Log4j2
@Operation(id = CancelImportOperation.ID, category = "Services", label = "Cancel a running CSV import", description = "Marks a RUNNING "
        + "import report as CANCELLED, finalizes it and records the provided reason. "
        + "Does not stop records already in the creation queue.")
public class CancelImportOperation {

    public static final String ID = "StreamImporter.CancelImport";

    public static final String PARAM_FAILURE_MESSAGE = "failureMessage";

    public static final String DEFAULT_MESSAGE = "Import cancelled by administrator";

    @Context
    protected OperationContext ctx;

    @Context
    protected CoreSession session;

    @Param(name = PARAM_FAILURE_MESSAGE, required = false)
    protected String failureMessage;

    /**
     * The match is exact and case-sensitive. List.of rejects null lookups, so a report with no
     * state throws a NullPointerException here rather than the OperationException.
     */
    private static final List<String> ACCEPTED_STATES=List.of("PENDING","RUNNING","ROLLBACK");

    @OperationMethod
    public DocumentModel run(DocumentModel reportDoc) throws OperationException {
        // The access check runs before anything is written, so if it throws, the report stays
        // unchanged.
        NuxeoUtils.checkAccess(ctx);
        LimuImportReportAdapter report = reportDoc.getAdapter(LimuImportReportAdapter.class);
        // getAdapter returns null when no registered factory adapts this document type.
        if (report == null) {
            throw new OperationException(
                    "Document %s (%s) is not an import report".formatted(reportDoc.getPathAsString(), reportDoc.getType()));
        }
        if (!ACCEPTED_STATES.contains(report.getState())) {
            throw new OperationException("Report %s is in state %s; only RUNNING,PENDING imports can be cancelled".formatted(
                    report.getPath(), report.getState()));
        }

        // For example, "  bad data " becomes "bad data", while null, empty or whitespace-only
        // input falls back to DEFAULT_MESSAGE.
        String message = StringUtils.isBlank(failureMessage) ? CancelImportOperation.DEFAULT_MESSAGE : failureMessage.trim();
        report.setState("CANCELLED");
        report.setFinalized(true);
        report.setFailureMessage(message);
        // All three fields are set before this one save, so they are written together.
        report.save();

        log.warn("operationRunId={}, import report {} ({}) CANCELLED by {}: {}", report.getOperationRunId(), report.getId(),
                report.getSourceFileName(), ctx.getPrincipal() != null ? ctx.getPrincipal().getPrincipalId() : "system", message);

        // The updated document is returned so that later operations in a chain receive the
        // cancelled report.
        return report.getDoc();
    }
}
