/*
 * Each tick, optionally repairs import reports that have stayed running past a stale timeout, then
 * dispatches pending reports to background workers under a cap on active imports. checkAndDispatch
 * reads the timeout and the stale-check flag and runs both steps in one privileged session. Each
 * step has its own catch, so a stale-repair failure does not stop dispatch. Stale reports still
 * missing submissions are checked with LineNumberValidator and then reconciled, reset to pending
 * until a retry limit, or marked failed with the validation errors as notes. The outcome is
 * recorded on the status adapter.
 */
package com.melvodor.nuxeo.importer.listener;

import com.melvodor.nuxeo.CoreUtils;
import com.melvodor.nuxeo.importer.ImporterConstants;
import com.melvodor.nuxeo.importer.adapter.LimuImportReportAdapter;
import com.melvodor.nuxeo.importer.adapter.LimuImportStatusAdapter;
import com.melvodor.nuxeo.importer.automation.util.AutomationHelper;
import com.melvodor.nuxeo.importer.object.enums.ListenerStatus;
import com.melvodor.nuxeo.importer.utils.ImporterUtils;
import com.melvodor.nuxeo.importer.utils.StreamImporterConfig;
import com.melvodor.nuxeo.importer.validator.LineNumberValidator;
import com.melvodor.nuxeo.importer.validator.ValidationError;
import com.melvodor.nuxeo.importer.work.ProcessPendingImportWork;
import com.melvodor.nuxeo.vocab.SystemSettingsVocab;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import lombok.extern.log4j.Log4j2;

import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.event.Event;
import org.nuxeo.ecm.core.work.api.Work;
import org.nuxeo.ecm.core.work.api.WorkManager;
import org.nuxeo.runtime.api.Framework;

@Log4j2
public class PendingImportSchedulerListener extends BasicListener {

    public static final String EVENT_ID = "checkPendingCsvImports";
    public static final String KV_TICK_KEY = "csvimport.import.lastSubmitMs";
    /**
     * One static settings instance serves all calls, unlike BasicListener.enabled, which builds a
     * new one per event.
     */
    private static final SystemSettingsVocab systemSettings = new SystemSettingsVocab();
    private static final long runIntervalMs = TimeUnit.MINUTES.toMillis(30);
    /**
     * Configured seconds converted to milliseconds; passed to the guard as postRunLockMs, with the
     * 30-minute value as runLockMs.
     */
    private static final long rerunIntervalMs = 1000L * StreamImporterConfig.getPendingImportScheduleIntervalSec();


    public PendingImportSchedulerListener() {
        super("nuxeo.stream.import.auto.import.enabled", KV_TICK_KEY, runIntervalMs, rerunIntervalMs);
    }

    public void handleEvent(Event event, LimuImportStatusAdapter statusAdapter) {

        statusAdapter.setPendingImportListenerLastUpdate(Calendar.getInstance());

        try {
            checkAndDispatch();

            statusAdapter.setPendingImportListenerStatus(ListenerStatus.SUCCESS.toString());
            statusAdapter.setPendingImportListenerError(null);

        } catch (Throwable e) {
            log.error("Pending import tick failed; will retry on next schedule", e);

            statusAdapter.setPendingImportListenerStatus(ListenerStatus.FAILURE.toString());
            statusAdapter.setPendingImportListenerError(ImporterUtils.toBriefString(e));

        }

    }


    protected void checkAndDispatch() {
        // The same timeout, 60 minutes by default, decides both which reports are stale and which
        // running reports count toward the cap.
        int staleTimeout = systemSettings.getIntegerPropertyValue("nuxeo.stream.import.stale.timeout.min", ImporterConstants.VOCAB_CONFIG_DEFAULT_STALE_RUNNING_MINUTES);
        boolean staleCheckEnabled = systemSettings.getBooleanPropertyValue("nuxeo.stream.import.stale.check.enabled", false);

        CoreInstance.doPrivileged(ImporterConstants.REPO_NAME, (session -> {

            if(staleCheckEnabled){
                try{
                    // Stale repair runs before dispatch, and its errors are only logged.
                    reconcileStaleRunningReports(session, staleTimeout);
                }catch (Throwable e){
                    log.error("can not process stale imports", e);
                }
            }

            // DISPATCH NEW IMPORTS TO WORKER
            try{
                runPending(session, staleTimeout);
            }catch (Throwable e){
                log.error("can not process pending imports", e);
                // rethrown, so handleEvent records the failed dispatch
                throw e;
            }
        }));
    }

    protected void runPending(CoreSession session, int staleTimeout){
        int runningMax = systemSettings.getIntegerPropertyValue("nuxeo.stream.import.running.max", ImporterConstants.VOCAB_CONFIG_DEFAULT_RUNNING_MAX);

        long countRunning = LimuImportReportAdapter.countNonStaleActiveImports(session, staleTimeout);
        // When nothing is running the cap check is skipped, and the limit passed below is
        // runningMax itself.
        if (countRunning > 0) {
            log.debug("count of running (not stale) imports {}", countRunning);
            if (countRunning >= runningMax) {
                log.debug("There are {} import reports that are still running. Max allowed {}, skipping dispatch this tick", countRunning, runningMax);
                return;
            }
        }

        //get pending imports, but no more than the difference between runningMax and countRunning
        DocumentModelList pending = LimuImportReportAdapter.getPendingImports(session, (int) (runningMax - countRunning));
        if (pending.isEmpty()) return;

        WorkManager workManager = Framework.getService(WorkManager.class);
        for (DocumentModel reportDoc : pending) {
            // The work carries only the repository name and document id, not the document itself.
            Work work = new ProcessPendingImportWork(session.getRepositoryName(), reportDoc.getId());
            // The second argument is afterCommit, so the work is scheduled once the current
            // transaction commits.
            workManager.schedule(work, true);

            log.info("dispatched pending import {} to worker.", reportDoc.getName());
        }
    }


    /**
     * Reports with fewer lines submitted than total, e.g. 80 of 100, are resumed; fully submitted
     * ones, 100 of 100, are reconciled by operation. Each report has its own catch, so one failure
     * does not stop the rest.
     */
    @SneakyThrows
    protected void reconcileStaleRunningReports(CoreSession session, int staleTimeout){
        DocumentModelList stale = LimuImportReportAdapter.getStaleImports(session, staleTimeout);
        if(stale.isEmpty()) return;

        log.warn("Found {} stale imports", stale.size());
        for(DocumentModel reportDoc : stale){
            try{
                LimuImportReportAdapter report = reportDoc.getAdapter(LimuImportReportAdapter.class);
                if(report.getTotalSubmitted() < report.getTotalLines()){
                    resumeStaleReport(reportDoc, staleTimeout);
                }else{
                    CoreUtils.callOperation("StreamImporter.ReconcileReport", reportDoc);
                }

            }catch (Throwable e){
                log.error("Could not process stale report {}", reportDoc.getName(), e);
            }
        }
    }


    protected void resumeStaleReport(DocumentModel reportDoc, int staleTimeout){
        int maxRetry = systemSettings.getIntegerPropertyValue("nuxeo.stream.import.retry.count", ImporterConstants.VOCAB_CONFIG_DEFAULT_AUTO_IMPORT_RETRY_COUNT);

        CoreSession session = reportDoc.getCoreSession();

        LineNumberValidator validator = new LineNumberValidator();
        LimuImportReportAdapter report = reportDoc.getAdapter(LimuImportReportAdapter.class);

        // The validator queries below read what validateImport found for this report, so it must
        // run first.
        validator.validateImport(report);
        long lineCount = validator.getActualLineCount();
        long totalLines = report.getTotalLines();

        if(validator.fullyCompleted()){
            //Report was actually completed but got stuck; just reconcile it
            log.debug("Report {} stuck completed. Lines submitted {}. Try to reconcile", report.getPath(), report.getTotalSubmitted());
            // The report is still saved at the end of the method after this reconcile.
            AutomationHelper.reconcileImport(session, report.getRef());
        }else if(validator.partiallyCompleted()){
            // The comparison is strict: with a maximum of 3, retry counts 0 to 2 are reset and 3
            // goes to the failure branch.
            if(report.getRetryCount() < maxRetry){
                //Report is reset to PENDING so it will be processed by the dispatcher again
                String note = String.format("Report %s (doc %s) with %d lines stuck RUNNING with no activity for %d+ min, but counts reconcile (processed count %s). Resetting to PENDING." +
                                " Retry count %d",
                        report.getSourceFileName(), reportDoc.getId(), totalLines, staleTimeout, lineCount, report.getRetryCount());
                log.warn(note);
                // The report is saved as FAILED before setToPending is called on its ref, so that
                // helper starts from a FAILED state.
                report.setState("FAILED");
                report.save();
                AutomationHelper.setToPending(session, report.getRef(), note);
            }else{
                String note = String.format("Report %s (doc %s) with %d lines stuck RUNNING with no activity for %d+ min." +
                                "Retry count %d reached max %d",
                        report.getSourceFileName(), reportDoc.getId(), report.getTotalLines(), staleTimeout, report.getRetryCount(), maxRetry);
                log.error(note);
                // At the retry limit the report stays FAILED with the message; the save at the end
                // persists it.
                report.setState("FAILED");
                report.setFailureMessage(note);
            }
        }else{
            //Counts do not reconcile, so set to failed
            String errorMessage = String.format("Import stuck RUNNING with no activity for %d+ min. Counts do NOT reconcile Resetting to FAILED.",
                    staleTimeout);
            log.error("Report {} (doc {}) marked FAILED: {}", report.getSourceFileName(), reportDoc.getId(), errorMessage);
            // The general message is added first, then one note per validation error.
            report.addNote(errorMessage);
            validator.printErrors();
            for(ValidationError error : validator.getValidationErrorList()){
                report.addNote(error.toString());
            }
            report.setState("FAILED");
            report.setFailureMessage(errorMessage);
        }
        // One save covers every branch, so any state or message set above is persisted here.
        report.save();
    }
}
