/*
 * Background work that runs the automation operation StreamImporter.ProcessPendingImportOperation
 * on one report document. The constructor binds the repository and document id and gives the
 * instance a unique id. work opens a system session and re-reads the document. It returns with a
 * warning if the document no longer exists or its state is not PENDING. Otherwise it runs the
 * operation with the document as input and wraps any failure in a NuxeoException.
 */
package com.melvodor.nuxeo.importer.work;

import com.melvodor.nuxeo.importer.adapter.LimuImportReportAdapter;
import com.melvodor.nuxeo.importer.utils.ImporterUtils;

import java.io.Serializable;

import lombok.extern.log4j.Log4j2;

import org.nuxeo.ecm.automation.AutomationService;
import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.IdRef;
import org.nuxeo.ecm.core.api.NuxeoException;
import org.nuxeo.ecm.core.work.AbstractWork;
import org.nuxeo.runtime.api.Framework;

/**
 * Async worker that picks up a PENDING LimuImportReport and runs
 * {@code StreamImporter.ProcessPendingImportOperation} on it.
 */
@Log4j2
public class ProcessPendingImportWork extends AbstractWork implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String CATEGORY = "ProcessPendingImportWork";

    /**
     * @param repositoryName name of the repository
     * @param reportDocId    id of the {@code LimuImportReport} document to process
     */
    public ProcessPendingImportWork(String repositoryName, String reportDocId) {
        // Category plus a generated id, so every scheduled instance has its own distinct id.
        super(CATEGORY + ":" + ImporterUtils.generateUID());
        setDocument(repositoryName, reportDocId);
    }

    @Override
    public String getCategory() {
        return CATEGORY;
    }

    @Override
    public String getTitle() {
        return "CSV pending import processing for report " + docId;
    }

    /**
     * Returns 0 so failed work is not retried automatically.
     */
    @Override
    public int getRetryCount() {
        return 0;
    }

    @Override
    public void work() {
        setStatus("Opening session");
        openSystemSession();

        IdRef reportRef = new IdRef(docId);

        // A report deleted after scheduling ends the work with a warning rather than an exception.
        if (!session.exists(reportRef)) {
            log.warn("Report document {} no longer exists, skipping import work", docId);
            return;
        }

        DocumentModel reportDoc = session.getDocument(reportRef);
        LimuImportReportAdapter reportAdapter = reportDoc.getAdapter(LimuImportReportAdapter.class);

        // Only PENDING reports are processed, so a report in any other state is not imported a
        // second time. The constant on the left also handles a null state.
        if (!"PENDING".equals(reportAdapter.getState())) {
            log.warn("operationRunId={}, report {} is in state '{}', not PENDING - skipping",
                    reportAdapter.getOperationRunId(), docId, reportAdapter.getState());
            return;
        }

        // Captured before the operation runs so the failure message and the final log can name the
        // file.
        String reportName = reportAdapter.getSourceFileName();

        setStatus("Processing pending import " + reportAdapter.getSourceFileName());
        log.debug("operationRunId={}, starting async processing of report {} ({})",
                reportAdapter.getOperationRunId(), docId, reportAdapter.getSourceFileName());

        AutomationService automation = Framework.getService(AutomationService.class);

        // The context is closed either way. Any exception is rethrown as a NuxeoException, so the
        // "Done" status and the finish log are reached only on success.
        try (OperationContext opCtx = new OperationContext(session)) {
            opCtx.setInput(reportDoc);
            automation.run(opCtx, "StreamImporter.ProcessPendingImportOperation");
        } catch (Exception e) {
            throw new NuxeoException("Async CSV import failed for report " + reportName, e);
        }

        setStatus("Done");
        log.info("operationRunId={}, finished async processing of report {}", reportAdapter.getOperationRunId(), reportName);
    }
}
