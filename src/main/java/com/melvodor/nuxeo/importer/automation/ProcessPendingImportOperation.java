/*
 * Automation operation that processes one PENDING import report: it marks the report RUNNING with
 * the run node id and the submit start time, reads the stored CSV (unzipped when it is a zip) and
 * hands the stream to the appender that StreamAppenderFactory builds for the report. Any failure,
 * a dry run included, marks the report FAILED and finalized with a brief form of the error, as
 * CreatePendingImportOperation does. The report document is returned.
 */
package com.melvodor.nuxeo.importer.automation;

import com.melvodor.nuxeo.importer.ImporterConstants;
import com.melvodor.nuxeo.importer.adapter.LimuImportReportAdapter;
import com.melvodor.nuxeo.importer.automation.appender.StreamAppenderFactory;
import com.melvodor.nuxeo.importer.utils.ImporterUtils;
import com.melvodor.nuxeo.utils.BlobZipUtils;
import com.melvodor.nuxeo.utils.NuxeoUtils;

import java.io.InputStream;
import java.util.Calendar;

import lombok.extern.log4j.Log4j2;

import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.automation.OperationException;
import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.DocumentModel;

@Log4j2
@Operation(id = ProcessPendingImportOperation.ID, category = "Services", label = "Process a pending CSV import", description = "")
public class ProcessPendingImportOperation {

    public static final String ID = "StreamImporter.ProcessPendingImportOperation";

    @Context
    protected OperationContext ctx;

    @OperationMethod
    public DocumentModel run(DocumentModel reportDoc) throws OperationException {
        NuxeoUtils.checkAccess(ctx);
        LimuImportReportAdapter report = reportDoc.getAdapter(LimuImportReportAdapter.class);
        if (report == null || !report.isPending()) {
            throw new OperationException("Document %s is not a PENDING import report".formatted(reportDoc.getPathAsString()));
        }
        report.setState("RUNNING");
        report.setRunNodeId(ImporterConstants.NODE_ID);
        report.setSubmitStartTime(Calendar.getInstance());
        report.save();
        try {
            Blob csvBlob = report.getFileContent();
            if ("application/zip".equalsIgnoreCase(csvBlob.getMimeType())) {
                csvBlob = BlobZipUtils.unzipBlob(csvBlob);
            }
            try (InputStream csvStream = csvBlob.getStream()) {
                StreamAppenderFactory.buildAppender(report).streamParseAndEnqueue(csvStream);
            }
        } catch (Throwable ex) {
            log.error("operationRunId={}, import of {} failed", report.getOperationRunId(), report.getSourceFileName(), ex);
            report.setState("FAILED");
            report.setFailureMessage(ImporterUtils.toBriefString(ex));
            report.setFinalized(true);
            report.save();
        }
        return report.getDoc();
    }
}
