/*
 * Recomputes an import report's counters from its error and imported-document counts, moves the
 * report to a new state based on those counters, optionally runs a line-number validator, stamps
 * the reconcile time and saves. run holds a cluster guard keyed by the report's source file name
 * for the whole sequence. Within it, run calls refreshCounts, then applyStateTransition, then the
 * duplicate and validation checks, because each step reads what the previous one wrote. A report
 * whose guard cannot be taken is returned untouched. Any failure is logged with the state reached
 * so far and rethrown.
 */
package com.melvodor.nuxeo.importer.automation;

import com.google.common.collect.ImmutableList;
import com.melvodor.nuxeo.CoreUtils;
import com.melvodor.nuxeo.importer.adapter.LimuImportReportAdapter;
import com.melvodor.nuxeo.importer.automation.util.ClusterTickGuard;
import com.melvodor.nuxeo.importer.utils.DateUtils;
import com.melvodor.nuxeo.importer.utils.ImporterUtils;
import com.melvodor.nuxeo.importer.validator.LineNumberValidator;
import com.melvodor.nuxeo.importer.validator.ValidationError;
import com.melvodor.nuxeo.utils.NuxeoUtils;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.log4j.Log4j2;

import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.automation.OperationException;
import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;

@Log4j2
@Operation(id = ReconcileImportReportOperation.ID, category = "Services", label = "Reconcile report stats after import is finished", description = "")
public class ReconcileImportReportOperation {

    public static final String ID = "StreamImporter.ReconcileReport";

    public static final String OP_PARAM_VALIDATE_IMPORT = "validateImport";

    /**
     * Upper bound, in characters, for each validation message stored as a note; a longer message
     * is cut to this length and gets " ..." appended.
     */
    public static final int NOTE_SIZE_MAX = 2000;

    @Context
    protected OperationContext ctx;

    @Context
    protected CoreSession session;

    /**
     * Optional and false by default; when false, run performs only the duplicate check and never
     * calls the validator.
     */
    @Param(name = OP_PARAM_VALIDATE_IMPORT, required = false)
    protected Boolean validateImport = false;

    /**
     * States in which run skips both the duplicate check and the validator; FAILED is listed, so a
     * report still FAILED after the transition is not validated again.
     */
    protected static final List<String> IGNORE_FOR_VALIDATION = List.of(
            "ROLLBACK",
            "CANCELLED",
            "ROLLBACK_ERRORS",
            "FAILED");
    /**
     * States that take the forward path in applyStateTransition; this lookup is case-sensitive,
     * while the two rollback states are matched ignoring case.
     */
    protected static final List<String> CAN_COMPLETE = ImmutableList.of(
                                                                    "RUNNING",
                                                                    "FAILED",
                                                                    "READY_TO_RESUME",
                                                                    "COMPLETED");
    /**
     * Ten minutes, that is 600,000 ms, passed to the guard as the lock duration.
     */
    private static final Long LOCK_TIME = TimeUnit.MINUTES.toMillis(10);

    @OperationMethod
    public DocumentModel run(DocumentModel report) throws Exception {
        NuxeoUtils.checkAccess(ctx);

        LimuImportReportAdapter reportAdapter = report.getAdapter(LimuImportReportAdapter.class);
        // A document without this adapter is rejected before any lock is taken.
        if (reportAdapter == null) {
            throw new OperationException("Document %s (%s) is not an import report".formatted(report.getPathAsString(),
                    report.getType()));
        }
        // The lock is keyed by source file name, so two reports that share a source file name
        // cannot be reconciled at the same time.
        final String LOCK_NM = "kv_reconcile:" + reportAdapter.getSourceFileName();

        try (ClusterTickGuard guard = new ClusterTickGuard(LOCK_NM, LOCK_TIME)) {
            // Another holder has the lock, so the report is returned with no change and no save.
            if (guard.exclusiveLockFailed()) {
                return report;
            }

            // Refresh the counts before anything else
            refreshCounts(reportAdapter);

            // Apply state transitions first; the validation block below depends on the resulting state
            applyStateTransition(reportAdapter);

            // Only validate reports that have processed lines and are not in an ignored state
            if (reportAdapter.getTotalProcessed() > 0 && reportAdapter.getTotalLines() > 0
                    && !IGNORE_FOR_VALIDATION.contains(reportAdapter.getState())) {
                // More records processed than submitted: flag as failed
                if (reportAdapter.hasDuplicates()) {
                    // The FAILED state stays even if the validator below runs and passes; only the
                    // validation tag can still change.
                    reportAdapter.setState("FAILED");
                    reportAdapter.setFailureMessage("Report has more records that was submitted %s/%s"
                            .formatted(reportAdapter.getTotalProcessed(),
                                    reportAdapter.getTotalLines()));
                }

                // A false result forces FAILED, even when the transition has just set COMPLETED.
                if (validateImport && !performValidationCheck(reportAdapter)) {
                    reportAdapter.setState("FAILED");
                }
            }

            // Stamped on every reconcile that got the lock, including those where no transition
            // applied.
            reportAdapter.setLastReconcileDate(Calendar.getInstance());

            // A single save persists the counters, state, notes, tags and timestamp together.
            reportAdapter.save();
            logReportState(reportAdapter);
            return report;
        } catch (Exception e) {
            // Logs the state and note count reached before the failure; the failure message, when
            // present, is appended after a prefix.
            log.error("Can not reconcile report {} to state {} with {} notes. {}",
                    CoreUtils.docLabel(report),
                    reportAdapter.getState(),
                    reportAdapter.getNotes().size(),
                    reportAdapter.getFailureMessage() == null ? ""
                            : "Failure Message" + reportAdapter.getFailureMessage(),
                    e);
            // The guard's try-with-resources has already closed it before this catch runs, so the
            // lock does not outlive the failure.
            throw e;
        }
    }

    private void refreshCounts(LimuImportReportAdapter reportAdapter) {
        // The error total is the sum of the two category counts, for example 3 CSV_PARSING plus 5
        // CREATION gives totalErrors 8.
        long parsingErrors = reportAdapter.getRelatedErrorsForCategoryCount(
                "CSV_PARSING");
        long creationErrors = reportAdapter.getRelatedErrorsForCategoryCount(
                "CREATION");

        reportAdapter.setTotalErrors(parsingErrors + creationErrors);
        reportAdapter.setParsingErrorsCount(parsingErrors);
        reportAdapter.setCreationErrorsCount(creationErrors);

        // Successful count comes from the imported documents actually present
        reportAdapter.setTotalSuccessful(reportAdapter.getImportedDocumentsCount());
    }

    private void applyStateTransition(LimuImportReportAdapter reportAdapter) {
        String state = reportAdapter.getState();
        // Computed once from the refreshed line, successful and error totals, before any branch
        // changes them.
        boolean allAccounted = ImporterUtils.equalSum(
                reportAdapter.getTotalLines(),
                reportAdapter.getTotalSuccessful(),
                reportAdapter.getTotalErrors());

        if (CAN_COMPLETE.contains(state)) {
            // Forward import path. The report is finalized only when the counts balance.
            updateTotalMissing(reportAdapter);
            // Finalized is set false again whenever the sums do not match, even if an earlier
            // reconcile had set it true.
            reportAdapter.setFinalized(allAccounted);
            if (allAccounted) {
                // Submitted counts lines that got past parsing, for example 100 lines with 3
                // parsing errors gives 97.
                reportAdapter.setTotalSubmitted(
                        reportAdapter.getTotalLines() - reportAdapter.getParsingErrorsCount());
                reportAdapter.setState("COMPLETED");
                reportAdapter.setValidationCheck(
                        "COMPLETED");
            }
        } else if ("ROLLBACK".equalsIgnoreCase(state)) {
            // Full rollback: completed once no processed documents remain.
            reportAdapter.setTotalMissing(0L);
            // The full rollback completes only once the processed count is back to 0; until then
            // the report stays in ROLLBACK for a later reconcile.
            if (reportAdapter.getTotalProcessed() == 0) {
                log.debug("Setting state to {}", "ROLLBACK_COMPLETED");
                reportAdapter.setState("ROLLBACK_COMPLETED");
                reportAdapter.setValidationCheck(
                        "COMPLETED");
                reportAdapter.setFinalized(true);
            }
        } else if ("ROLLBACK_ERRORS".equalsIgnoreCase(state)) {
            // Errors-only rollback: imported docs remain, so completion is judged by leftover
            // errors. The state only becomes COMPLETED when the remaining records account for
            // all lines; otherwise it falls back to READY_TO_RESUME.
            reportAdapter.setTotalMissing(0L);
            reportAdapter.setFinalized(allAccounted);
            // Nothing changes state while errors remain, but finalized has already been set from
            // the sums above.
            if (reportAdapter.getTotalErrors() == 0) {
                if (allAccounted) {
                    reportAdapter.setState("COMPLETED");
                } else {
                    reportAdapter.setState("READY_TO_RESUME");
                }
                reportAdapter.setValidationCheck(
                        "COMPLETED");
            }
        } else {
            // States such as ROLLBACK_COMPLETED and CANCELLED pass through with their state
            // unchanged.
            log.debug("Reconcile: no state transition applicable for report {} in state {}",
                    reportAdapter.getId(), state);
        }
    }

    /**
     * Run the full validator. Sets the validationCheck tag and adds any violation
     * messages as notes. Returns true when validation reported no errors, false when
     * the caller should force the state to FAILED. Only invoked when the user opted
     * in via the {@code validateImport} operation parameter.
     */
    protected boolean performValidationCheck(LimuImportReportAdapter reportAdapter) {
        // A fresh validator is created per call, so its error list holds only this report's
        // results.
        LineNumberValidator validator = new LineNumberValidator();
        validator.validateImport(reportAdapter);

        List<ValidationError> validationErrorList = validator.getValidationErrorList();
        // fullyCompleted is tested first, so error notes are added only when the import is not
        // fully completed.
        if (validator.fullyCompleted()) {
            reportAdapter.setValidationCheck(
                    "COMPLETED");
        } else if (!validationErrorList.isEmpty()) {
            for (ValidationError error : validationErrorList) {
                String errorMessage = error.toString();
                // For example, a 2,500-character message is stored as its first 2,000 characters
                // plus " ...", 2,004 in all.
                if (errorMessage.length() > NOTE_SIZE_MAX) {
                    errorMessage = errorMessage.substring(0, NOTE_SIZE_MAX) + " ...";
                }
                reportAdapter.addNote(errorMessage);
            }

            reportAdapter.setValidationCheck(
                    "FAILED");
        } else {
            // Neither completed nor in error: the check is left as PENDING.
            reportAdapter.setValidationCheck(
                    "PENDING");
        }
        // The return value comes from hasNoErrors, independent of which tag was set above.
        return validator.hasNoErrors();
    }

    private void updateTotalMissing(LimuImportReportAdapter reportAdapter) {
        // For example, 100 lines with 90 processed gives 10 missing; with 120 processed, the
        // difference of -20 is floored to 0.
        Long totalLines = reportAdapter.getTotalLines();
        // A null or zero line count means nothing can be missing.
        if (totalLines == null || totalLines == 0) {
            reportAdapter.setTotalMissing(0L);
        } else {
            // Floor at 0 when more lines were processed than counted
            reportAdapter.setTotalMissing(Math.max(0, totalLines - reportAdapter.getTotalProcessed()));
        }
    }

    private void logReportState(LimuImportReportAdapter r) {
        // The full multi-line dump is built only at debug level; the one-line summary below is
        // logged at info on every successful reconcile.
        if (log.isDebugEnabled()) {
            log.debug("Reconciled report:\n"
                    + "  path={} id={} state={} finalized={}\n"
                    + "  source={} ({}) fileExists={} importedBefore={} parentExists={}\n"
                    + "  lines={} submitted={} success={} errors={} missing={}\n"
                    + "  parsingErrors={} creationErrors={}\n"
                    + "  parsingTime={}s throughput={}/s\n"
                    + "  failureMessage={} reconciledAt={}, validationCheck={}",
                    r.getPath(), r.getId(), r.getState(), r.isFinalized(),
                    r.getSourceFilePath(), r.getSourceFileName(),
                    r.getFileExists(), r.getImportedBefore(), r.getParentExists(),
                    r.getTotalLines(), r.getTotalSubmitted(), r.getTotalSuccessful(), r.getTotalErrors(),
                    r.getTotalMissing(),
                    r.getParsingErrorsCount(), r.getCreationErrorsCount(),
                    r.getParsingTime(), r.getParsingThroughput(),
                    r.getFailureMessage(), DateUtils.formatNxqlDate(r.getLastReconcileDate()),
                    r.getValidationCheck());
        }
        log.info("Reconciled report {} state={}: total lines={}, submitted={}, success={}, errors={}, missing={}",
                r.getId(), r.getState(),
                r.getTotalLines(), r.getTotalSubmitted(), r.getTotalSuccessful(), r.getTotalErrors(),
                r.getTotalMissing());
    }
}
