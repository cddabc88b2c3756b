/*
 * Rolls back the imports behind a set of report documents by deleting their imported documents,
 * their errors, or only their errors through one bulk delete command. The run variants for no
 * input, a reference and a single document all lead into the list variant, where a non-empty query
 * replaces the input. That variant reloads and screens each report, resets its stats into a
 * rollback state, commits, submits the command and, unless async, waits for it. When the wait
 * succeeds the reports move to their target state; otherwise they stay in the rollback state for
 * ReconcileImportReportOperation to finish later.
 */
package com.melvodor.nuxeo.importer.automation;

import com.melvodor.nuxeo.CoreConstants;
import com.melvodor.nuxeo.importer.adapter.LimuImportReportAdapter;
import com.melvodor.nuxeo.importer.utils.ImporterUtils;
import com.melvodor.nuxeo.importer.utils.StreamImporterConfig;
import com.melvodor.nuxeo.utils.NuxeoUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.DocumentRef;
import org.nuxeo.ecm.core.api.impl.DocumentModelListImpl;
import org.nuxeo.ecm.core.bulk.BulkService;
import org.nuxeo.ecm.core.bulk.message.BulkCommand;
import org.nuxeo.ecm.core.bulk.message.BulkStatus;
import org.nuxeo.runtime.transaction.TransactionHelper;

/**
 * Rolls back imports for the given reports or for the reports matched by a query.
 * If a query is provided along with input documents, the query wins.
 */
@Log4j2
@Operation(id = RollbackImportOperation.ID, category = "Services", label = "Rollback import from one CSV file", description = "")
public class RollbackImportOperation {

    public static final String ID = "StreamImporter.RollbackImport";
    /**
     * Wait-up-to window for the default (synchronous) mode — callers can opt out via {@link #async}.
     */
    protected static final int MAX_WAIT_MIN = StreamImporterConfig.getRollbackMaxWaitMin();

    @Context
    protected OperationContext ctx;

    @Context
    protected BulkService bulkService;

    @Context
    protected CoreSession session;

    @Param(name = "query", required = false)
    protected String query;

    @Param(name = "async", required = false)
    protected Boolean async = false;

    public static final String PARAM_ERRORS_ONLY = "errorsOnly";

    @Param(name = PARAM_ERRORS_ONLY, required = false)
    protected Boolean errorsOnly = false;

    @OperationMethod
    public RollBackResponse run() throws Exception {
        // Without input the query is the only source of reports; an empty document list is passed
        // and the query replaces it.
        if (query == null) {
            throw new OperationException("Query param is required if no input is provided");
        }

        return run(CoreConstants.EMPTY_DOCS);
    }

    @OperationMethod
    public RollBackResponse run(DocumentRef docRef) throws Exception {
        // A null reference or document yields a null response and no rollback.
        if (docRef == null) {
            return null;
        }
        return run(session.getDocuments(new DocumentRef[] { docRef }));
    }

    @OperationMethod
    public RollBackResponse run(DocumentModel doc) throws Exception {
        if (doc == null) {
            return null;
        }

        DocumentModelList docs = new DocumentModelListImpl();
        docs.add(doc);
        return run(docs);
    }

    @OperationMethod
    public RollBackResponse run(DocumentModelList docs) throws OperationException {
        try {
            NuxeoUtils.checkAccess(ctx);

            // A non-empty query replaces whatever documents were passed in.
            if (!StringUtils.isEmpty(query)) {
                docs = session.query(query);
                log.debug("Query [{}] result is [{}] documents", query, docs.size());
                if (docs.isEmpty()) {
                    log.info("Rollback query matched no reports, nothing to do. Query [{}]", query);
                    return null;
                }
            }

            if (docs.isEmpty()) {
                log.info("No docs provided for rollback");
                return null;
            }

            List<LimuImportReportAdapter> reportAdapters = new ArrayList<>(docs.size());
            for (DocumentModel docIn : docs) {
                // Each report is fetched again by reference, so its state check uses the stored
                // values rather than the ones passed in.
                DocumentModel doc = session.getDocument(docIn.getRef());
                LimuImportReportAdapter report = doc.getAdapter(LimuImportReportAdapter.class);
                // Already rolled-back reports are skipped; an active or pending report throws and
                // aborts the whole call before any report is changed.
                if (validateReportState(report)) {
                    reportAdapters.add(report);
                }
            }
            if (reportAdapters.isEmpty()) {
                return null;
            }

            // Set the rollback state and reset the stats before submitting the delete bulk action.
            // An errors-only rollback keeps the imported docs and deletes the errors; a full
            // rollback deletes both.
            String rollbackState = errorsOnly
                    ? "ROLLBACK_ERRORS"
                    : "ROLLBACK";
            // The state each report is given once the bulk delete has completed.
            String targetState = errorsOnly
                    ? "READY_TO_RESUME"
                    : "ROLLBACK_COMPLETED";

            List<String> ids = new ArrayList<>(reportAdapters.size());
            // Capture the report info before the stats are reset
            List<RollbackResponseDocInfo> reports = new ArrayList<>(reportAdapters.size());
            // The id and snapshot are taken before resetImportStatsAndSave clears the stats, so
            // the response keeps the original values such as totalLines.
            for (LimuImportReportAdapter report : reportAdapters) {
                ids.add(report.getId());
                reports.add(new RollbackResponseDocInfo(report));
                // Reset the import stats and set the rollback state
                report.resetImportStatsAndSave(rollbackState);
                report.save();
            }

            // Commit the reports before submitting the bulk action
            TransactionHelper.commitOrRollbackTransaction();
            TransactionHelper.startTransaction();

            // The errors-only query removes only errors, leaving the imported documents in place.
            String bulkActionQuery = errorsOnly
                    ? LimuImportReportAdapter.bulkDeleteQueryForErrors(ids)
                    : LimuImportReportAdapter.bulkDeleteQueryForDocsAndErrors(ids);
            log.debug("Delete documents bulk action async={}. Query {}", async, bulkActionQuery);
            BulkCommand deleteCommand = buildCommand(bulkActionQuery);
            String commandId = bulkService.submit(deleteCommand);
            boolean completed = false;
            // Boolean.TRUE.equals treats a null async the same as false, so the default is to
            // wait.
            if (!Boolean.TRUE.equals(async)) {
                log.debug("Waiting for bulk command {} completion, up to {} minutes", commandId, MAX_WAIT_MIN);
                try {
                    completed = bulkService.await(commandId, Duration.ofMinutes(MAX_WAIT_MIN));
                } catch (InterruptedException e) {
                    // Restore the interrupt flag; the command is not reported as completed
                    Thread.currentThread().interrupt();
                    log.error("Interrupted while waiting for bulk command {}", commandId, e);
                }
            }

            // Status is read in every case, so an async or timed-out call still reports the
            // command's progress so far.
            BulkStatus status = bulkService.getStatus(commandId);
            RollBackResponse r = new RollBackResponse();
            r.setCommandId(commandId);
            r.setQuery(query);
            r.setReports(reports);
            r.setProcessed(status.getProcessed());
            r.setErrors(status.getErrorCount());
            r.setErrorCode(status.getErrorCode());
            r.setState(String.valueOf(status.getState()));
            if (completed) {
                // Duration in seconds, floored at 0.001 so the rate never divides by zero; for
                // example 5,000 docs in 2,500 ms gives 2.5 s and a rate of 2,000/s.
                double duration = Math.max(0.001, status.getProcessingDurationMillis() / 1000.0);
                long rate = Math.round(status.getProcessed() / duration);
                r.setDuration(duration);
                r.setRate(rate);
                r.setCompletedTime(status.getCompletedTime());

                // The bulk action finished: move the reports to their target state now
                finalizeReports(reportAdapters, targetState);
                log.info("Bulk command {} completed. Processed {} docs in {}s ({}/s), errors={}",
                        commandId, status.getProcessed(), duration, rate, status.getErrorCount());
            } else if (Boolean.TRUE.equals(async)) {
                log.info("Bulk command {} submitted async; reports remain in {} until finished. Poll status with commandId, then run Reconcile operation to finalize in {} state.",
                        commandId, rollbackState, targetState);
            } else {
                // Reached on timeout or interrupt while waiting; completed stays false, so the
                // reports keep the rollback state.
                log.warn("Bulk command {} did not complete within {} minutes. Reports remain in {}; re-run this operation to retry/confirm.",
                        commandId, MAX_WAIT_MIN, rollbackState);
            }
            return r;
        } catch (Throwable e) {
            throw e;
        }
    }

    private void finalizeReports(List<LimuImportReportAdapter> reportAdapters, String targetState) {
        for (LimuImportReportAdapter report : reportAdapters) {
            // Each report is updated in its own transaction
            ImporterUtils.newTx(() -> report.resetImportStatsAndSave(targetState, "COMPLETED"));
        }
    }

    protected BulkCommand buildCommand(String bulkActionQuery) {
        BulkCommand.Builder builder = new BulkCommand.Builder("deleteImportedDocumentAction",
                bulkActionQuery, StreamImporterConfig.getStreamImporterUser());

        // The action receives an empty parameters map; the query and user given to the builder
        // select and run the deletion.
        return builder.param("parameters", new HashMap<>()).build();

    }

    /**
     * @return false for a report already rolled back, which is left as it is
     */
    protected boolean validateReportState(LimuImportReportAdapter reportAdapter) throws OperationException {
        // A report already in ROLLBACK_COMPLETED is treated as done rather than as an error.
        if ("ROLLBACK_COMPLETED"
                .equals(reportAdapter.getState())) {
            log.info("Report %s is already rolled back, nothing to do".formatted(reportAdapter.getPath()));
            return false;
        }

        // Rolling back an import that is still active or pending is refused with an exception.
        if (reportAdapter.isActiveOrPending()) {
            String msg = "Report %s is in %s state; Not possible to rollback".formatted(reportAdapter.getPath(),
                    reportAdapter.getState());
            log.error(msg);
            throw new OperationException(msg);
        }
        return true;
    }
}
