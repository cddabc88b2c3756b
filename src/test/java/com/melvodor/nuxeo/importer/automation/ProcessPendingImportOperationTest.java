/*
 * Checks that a PENDING report is processed end to end. The test schedules the work as the
 * scheduler listener would, the operation marks the report RUNNING and streams its lines, and the
 * imported documents and error documents are then found by report id. It covers the appender types
 * chosen by a system setting, a dry run that ends FAILED, a line without a name as a parsing
 * error, and a second run that keeps the documents already imported.
 */
package com.melvodor.nuxeo.importer.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvodor.nuxeo.HostTestBase;
import com.melvodor.nuxeo.importer.work.ProcessPendingImportWork;
import com.melvodor.nuxeo.vocab.SystemSettingsVocab;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.work.api.WorkManager;
import org.nuxeo.runtime.api.Framework;

/** A PENDING report processed by ProcessPendingImportWork -> ProcessPendingImportOperation -> stream. */
class ProcessPendingImportOperationTest extends HostTestBase {

    /**
     * The system setting that selects the appender type for the stream.
     */
    static final String APPENDER = "nuxeo.stream.import.appender.type";
    static final String DEST = "/default-domain/workspaces";

    /** 5 lines; line 3 sets a property the File type does not have. */
    static String fiveLines(String prefix) {
        StringBuilder sb = new StringBuilder("type,name,dc:title,dc:description,my:unknown\n");
        for (int i = 1; i <= 5; i++) {
            sb.append("File,").append(prefix).append(i).append(",T").append(i).append(",d").append(i).append(',')
                    .append(i == 3 ? "oops" : "$$$IGNORE$$$").append('\n');
        }
        return sb.toString();
    }

    /** Hands the report to the work as PendingImportSchedulerListener does, and waits for the stream. */
    static DocumentModel process(DocumentModel report) {
        // awaitIdle then waits for both the work and the background writers, so the documents
        // exist when the report is reloaded.
        Framework.getService(WorkManager.class).schedule(new ProcessPendingImportWork(session.getRepositoryName(), report.getId()), true);
        awaitIdle();
        return reload(report);
    }

    static DocumentModelList imported(DocumentModel report) {
        // Sorting by lineNumber lets the lists be compared in line order.
        return session.query("SELECT * FROM Document WHERE ecm:mixinType = 'LimuImported' AND limuImported:reportId = '"
                + report.getId() + "' ORDER BY limuImported:lineNumber");
    }

    static DocumentModelList errors(DocumentModel report) {
        return session.query("SELECT * FROM limuImportReportError WHERE ire:reportId = '" + report.getId() + "'");
    }

    @Test
    void processesPendingReportThroughTheStream() throws Exception {
        DocumentModel report = register("PPIO-job.csv", fiveLines("ppioJob"));
        assertEquals("PENDING", report.getPropertyValue("ir:state"));
        report = process(report);
        // The report stays RUNNING, since nothing here reconciles it to a final state.
        assertEquals("RUNNING", report.getPropertyValue("ir:state"));
        assertEquals(5L, report.getPropertyValue("ir:totalSubmitted"));
        DocumentModelList docs = imported(report);
        assertEquals(List.of(1L, 2L, 4L, 5L), docs.stream().map(d -> d.getPropertyValue("limuImported:lineNumber")).toList());
        for (DocumentModel doc : docs) {
            // The parent path of each document must equal the destination.
            assertEquals(DEST, doc.getPathAsString().substring(0, doc.getPathAsString().lastIndexOf('/')));
            assertTrue(doc.getFacets().contains("LimuImported"));
            assertEquals("PPIO-job.csv", doc.getPropertyValue("limuImported:sourceFileName"));
            assertNotNull(doc.getPropertyValue("dc:creator"));
        }
        assertEquals("d2", docs.get(1).getPropertyValue("dc:description"));
        DocumentModelList errs = errors(report);
        assertEquals(1, errs.size());
        assertEquals("CREATION", errs.get(0).getPropertyValue("ire:errorCategory"));
        assertEquals(3L, errs.get(0).getPropertyValue("ire:lineNumber"));
    }

    @Test
    void eachAppenderTypeFollowsTheSetting() throws Exception {
        SystemSettingsVocab settings = new SystemSettingsVocab();
        try {
            // Each appender type gets its own file and name prefix, so documents from one pass
            // cannot collide with another.
            for (String type : List.of("batch", "queue", "solo")) {
                settings.set(APPENDER, type);
                DocumentModel report = process(register("PPIO-" + type + ".csv", fiveLines("ppio" + type)));
                assertEquals("RUNNING", report.getPropertyValue("ir:state"), type);
                assertEquals(4, imported(report).size(), type);
                DocumentModelList errs = errors(report);
                assertEquals(1, errs.size(), type);
                assertEquals("CREATION", errs.get(0).getPropertyValue("ire:errorCategory"), type);
            }
            // A dry run writes nothing; the operation's catch turns its ending into FAILED and
            // finalized, with "Dry run completed" in the message.
            settings.set(APPENDER, "dryrun");
            DocumentModel report = process(register("PPIO-dryrun.csv", fiveLines("ppiodry")));
            assertEquals("FAILED", report.getPropertyValue("ir:state"));
            assertEquals(true, report.getPropertyValue("ir:finalized"));
            assertTrue(((String) report.getPropertyValue("ir:failureMessage")).contains("Dry run completed"));
            assertEquals(0, imported(report).size());
            assertEquals(0, errors(report).size());
        } finally {
            // Clearing the setting in finally keeps later tests on the default appender.
            settings.set(APPENDER, null);
        }
    }

    @Test
    void lineWithoutNameIsParsingError() throws Exception {
        DocumentModel report = process(register("PPIO-noname.csv", "type,name,dc:title\nFile,ppioNn1,A\nFile,,\n"));
        assertEquals(1, imported(report).size());
        DocumentModelList errs = errors(report);
        assertEquals(1, errs.size());
        assertEquals("CSV_PARSING", errs.get(0).getPropertyValue("ire:errorCategory"));
        assertEquals(2L, errs.get(0).getPropertyValue("ire:lineNumber"));
    }

    @Test
    void resumeSubmitsOnlyTheRest() throws Exception {
        DocumentModel report = process(register("PPIO-resume.csv", "type,name,dc:title\nFile,ppioR1,A\nFile,ppioR2,B\nFile,ppioR3,C\n"));
        DocumentModelList docs = imported(report);
        assertEquals(3, docs.size());
        String first = docs.get(0).getId();
        session.removeDocument(docs.get(2).getRef());
        report.setPropertyValue("ir:state", "FAILED");
        session.saveDocument(report);
        run("StreamImporter.SetToPending", report);
        report = reload(report);
        assertEquals("PENDING", report.getPropertyValue("ir:state"));
        report = process(report);
        docs = imported(report);
        assertEquals(List.of(1L, 2L, 3L), docs.stream().map(d -> d.getPropertyValue("limuImported:lineNumber")).toList());
        assertEquals(first, docs.get(0).getId());
        // The submitted total stays 3 after the second run.
        assertEquals(3L, report.getPropertyValue("ir:totalSubmitted"));
    }
}
