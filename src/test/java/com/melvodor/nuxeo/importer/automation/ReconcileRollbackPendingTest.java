/*
 * Tests the importer's reconcile, reconcile-all, rollback and set-to-pending operations on reports
 * made from real CSV imports. Each test builds a report through the helpers, forces the state or
 * counters it needs, runs an operation and reads the result back. `imported` processes a CSV and
 * leaves its report RUNNING. `set` writes property pairs onto a freshly loaded report. `reconcile`
 * runs the reconcile operation on a reloaded copy. `docs` and `errors` count what each report
 * still owns. Every test uses its own file and document names, so reports and documents from
 * different tests never match one another's queries.
 */
package com.melvodor.nuxeo.importer.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvodor.nuxeo.HostTestBase;
import com.melvodor.nuxeo.importer.adapter.LimuImportReportAdapter;
import com.melvodor.nuxeo.vocab.SystemSettingsVocab;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.PathRef;

/** Reconcile, reconcile-all (operation), rollback, set to pending. */
class ReconcileRollbackPendingTest extends HostTestBase {

    /**
     * Path prefix of the workspace folder where imported documents are created; tests join it with
     * a document name to reach that document by path.
     */
    static final String WS = "/default-domain/workspaces/";

    /** Registers and processes a CSV; the report is left RUNNING with its documents and errors created. */
    static DocumentModel imported(String name, String body) throws Exception {
        // The header supplies the three columns for every body line. A body line with only two
        // fields, such as "File,rrp-rec4", lacks dc:title, which the tests count as a parsing
        // error.
        return importCsv(name, "type,name,dc:title\n" + body);
    }

    /**
     * Reloads first so the operation works on the saved state rather than a copy the caller may
     * hold from before an earlier operation. The params are passed to `run` as alternating names
     * and values.
     */
    static DocumentModel reconcile(DocumentModel report, Object... params) throws Exception {
        return (DocumentModel) run("StreamImporter.ReconcileReport", reload(report), params);
    }

    /**
     * `kv` alternates property name and value, so `set(r, "ir:state", "RUNNING", "ir:totalLines",
     * 1L)` loops at i=0 and i=2. An odd count fails at `kv[i + 1]`. Each value must be
     * Serializable. The saved model is returned so the call can feed straight into `reconcile` or
     * `run`.
     */
    static DocumentModel set(DocumentModel report, Object... kv) {
        DocumentModel doc = reload(report);
        for (int i = 0; i < kv.length; i += 2) {
            doc.setPropertyValue((String) kv[i], (java.io.Serializable) kv[i + 1]);
        }
        return session.saveDocument(doc);
    }

    /**
     * Counts the documents stamped with this report's id in limuImported:reportId, which is the
     * size of the query result.
     */
    static long docs(DocumentModel report) {
        return session.query("SELECT * FROM Document WHERE limuImported:reportId = '" + report.getId() + "'").size();
    }

    /**
     * Counts the error records linked to this report through ire:reportId, the records an
     * errors-only rollback removes.
     */
    static long errors(DocumentModel report) {
        return session.query("SELECT * FROM limuImportReportError WHERE ire:reportId = '" + report.getId() + "'").size();
    }

    /**
     * The four body lines give 2 documents, 1 creation error for the unknown type and 1 parsing
     * error for the missing column. That makes 4 accounted lines for 4 lines, so the report
     * reaches COMPLETED both with and without search-based counting.
     */
    @Test
    void reconcileCompletesWhenAllLinesAccountedForWithOrWithoutSearch() throws Exception {
        // 2 documents, 1 creation error (unknown type), 1 parsing error (missing column)
        DocumentModel r = imported("rrp-rec.csv", "File,rrp-rec1,A\nFile,rrp-rec2,B\nNoSuchType,rrp-rec3,C\nFile,rrp-rec4\n");
        assertEquals("RUNNING", prop(r, "ir:state"));
        String key = "nuxeo.stream.import.reconcile.use.search";
        SystemSettingsVocab settings = new SystemSettingsVocab();
        try {
            for (String useSearch : List.of("false", "true")) {
                settings.set(key, useSearch);
                // Resetting the state and both totals before each pass makes the second pass
                // recount everything, rather than finding the counters already right from the
                // first pass.
                r = reconcile(set(r, "ir:state", "RUNNING", "ir:totalSuccessful", 0L, "ir:totalErrors", 0L));
                assertEquals("COMPLETED", prop(r, "ir:state"), "search=" + useSearch);
                assertEquals(2L, prop(r, "ir:totalSuccessful"));
                assertEquals(2L, prop(r, "ir:totalErrors"));
                assertEquals(1L, prop(r, "ir:parsingErrors"));
                assertEquals(1L, prop(r, "ir:creationErrors"));
                // 3 submitted is the 2 documents plus the creation error; the parsing-error line
                // is not counted as submitted.
                assertEquals(3L, prop(r, "ir:totalSubmitted"));
                assertEquals(true, prop(r, "ir:finalized"));
            }
            // a line with neither a document nor an error keeps the report RUNNING
            session.removeDocument(new PathRef(WS + "rrp-rec1"));
            // With rrp-rec1 deleted, only 3 of the 4 lines have a document or an error. The report
            // therefore stays RUNNING, reports 1 missing line and is not finalized.
            r = reconcile(set(r, "ir:state", "RUNNING"));
            assertEquals("RUNNING", prop(r, "ir:state"));
            assertEquals(1L, prop(r, "ir:totalMissing"));
            assertEquals(false, prop(r, "ir:finalized"));
        } finally {
            // Clearing the setting in `finally` keeps the search mode from leaking into other
            // tests when an assertion fails.
            settings.set(key, null);
        }
        // Copied into a final local so the lambda below can capture it.
        DocumentModel report = r;
        // The same operation run as user1 must throw.
        assertThrows(Exception.class, () -> runAs("user1", "StreamImporter.ReconcileReport", report));
    }

    @Test
    void reconcileRollbackStates() throws Exception {
        // Three lines: 2 documents and 1 creation error.
        DocumentModel r = reconcile(imported("rrp-rb.csv", "File,rrp-rb1,A\nFile,rrp-rb2,B\nNoSuchType,rrp-rb3,C\n"));
        // errors-only rollback: documents stay, so one line is no longer accounted for
        run("StreamImporter.RollbackImport", r, "errorsOnly", true, "async", true);
        // The async rollback sets ROLLBACK_ERRORS at once, and the deletion itself finishes only
        // after `awaitIdle`.
        assertEquals("ROLLBACK_ERRORS", prop(r, "ir:state"));
        awaitIdle();
        assertEquals(0, errors(r));
        // With the error removed, the creation-error line has no record any more, so reconcile
        // moves the report to READY_TO_RESUME instead of COMPLETED.
        assertEquals("READY_TO_RESUME", prop(reconcile(r), "ir:state"));
        // ROLLBACK with documents still present stays ROLLBACK
        assertEquals("ROLLBACK", prop(reconcile(set(r, "ir:state", "ROLLBACK")), "ir:state"));
        set(r, "ir:state", "COMPLETED");
        run("StreamImporter.RollbackImport", r, "async", true);
        assertEquals("ROLLBACK", prop(r, "ir:state"));
        awaitIdle();
        assertEquals(0, docs(r));
        // Once every document is gone, reconcile turns ROLLBACK into ROLLBACK_COMPLETED and
        // finalizes the report.
        r = reconcile(r);
        assertEquals("ROLLBACK_COMPLETED", prop(r, "ir:state"));
        assertEquals(true, prop(r, "ir:finalized"));

        // errors-only rollback of a report whose documents cover every line completes it
        DocumentModel clean = reconcile(imported("rrp-rbc.csv", "File,rrp-rbc1,A\n"));
        // A single document covers the single line and there are no errors, so reconcile ends
        // ROLLBACK_ERRORS as COMPLETED.
        assertEquals("COMPLETED", prop(reconcile(set(clean, "ir:state", "ROLLBACK_ERRORS")), "ir:state"));
    }

    @Test
    void reconcileFailsOnDuplicatesAndFailedValidation() throws Exception {
        DocumentModel r = reconcile(imported("rrp-dup.csv", "File,rrp-dup1,A\nFile,rrp-dup2,B\n"));
        assertEquals("COMPLETED", prop(r, "ir:state"));
        // a document carrying a line number outside the file: counts balance, only validation sees it
        DocumentModel doc = session.getDocument(new PathRef(WS + "rrp-dup2"));
        doc.setPropertyValue("limuImported:lineNumber", 9L);
        session.saveDocument(doc);
        assertEquals("COMPLETED", prop(reconcile(r), "ir:state"));
        r = reconcile(r, "validateImport", true);
        assertEquals("FAILED", prop(r, "ir:state"));
        assertEquals("FAILED", prop(r, "ir:validationCheck"));
        String[] notes = (String[]) prop(r, "ir:notes");
        // Exactly one note is expected, naming the total of 2 that the stray line number exceeds.
        assertTrue(notes.length == 1 && notes[0].contains("line number greater than total 2"), String.join("|", notes));
        // more records than lines; a new report with no totals has none
        assertFalse(LimuImportReportAdapter.newDoc(session, WS, "rrp-new").hasDuplicates());
        // Forcing totalLines to 1 while 2 documents remain gives the "2/1" message: 2 records
        // against 1 submitted line, which fails the report.
        r = reconcile(set(r, "ir:state", "RUNNING", "ir:totalLines", 1L));
        assertEquals("FAILED", prop(r, "ir:state"));
        assertEquals("Report has more records that was submitted 2/1", prop(r, "ir:failureMessage"));
    }

    @Test
    void reconcileAllCompletesEveryRunningReport() throws Exception {
        // Both reports are left RUNNING. The second has 1 document and 1 creation error.
        DocumentModel a = imported("rrp-all1.csv", "File,rrp-all1,A\n");
        DocumentModel b = imported("rrp-all2.csv", "File,rrp-all2,A\nNoSuchType,rrp-all2b,B\n");
        // Called with null input, the operation picks up every RUNNING report and returns the id
        // of its bulk command.
        String commandId = (String) run("StreamImporter.ReconcileAll", null);
        assertNotNull(commandId);
        // not async: the operation waited for the bulk command
        assertEquals("COMPLETED", prop(a, "ir:state"));
        assertEquals("COMPLETED", prop(b, "ir:state"));
        assertEquals(1L, prop(b, "ir:totalErrors"));
    }

    @Test
    void rollbackByInputOrQueryAndErrorsOnly() throws Exception {
        DocumentModel a = reconcile(imported("rrp-rb1.csv", "File,rrp-rb1a,A\nNoSuchType,rrp-rb1b,B\n"));
        // Without `async` the rollback runs synchronously, so the response and report state below
        // are final on return.
        RollBackResponse res = (RollBackResponse) run("StreamImporter.RollbackImport", a);
        assertNotNull(res.getCommandId());
        assertEquals("COMPLETED", res.getState());
        assertEquals(1, res.getReports().size());
        // 2 processed items: the one document and the one error record of this report.
        assertEquals(2L, res.getProcessed());
        assertEquals("ROLLBACK_COMPLETED", prop(a, "ir:state"));
        assertEquals(0, docs(a) + errors(a));
        assertFalse(session.exists(new PathRef(WS + "rrp-rb1a")));
        // a report already rolled back is left as it is
        assertNull(run("StreamImporter.RollbackImport", a, "errorsOnly", true));
        assertEquals("ROLLBACK_COMPLETED", prop(a, "ir:state"));

        DocumentModel b = reconcile(imported("rrp-rb2.csv", "File,rrp-rb2a,A\nNoSuchType,rrp-rb2b,B\n"));
        // With null input, the reports to roll back are chosen by the NXQL query instead.
        run("StreamImporter.RollbackImport", null, "query",
                "SELECT * FROM limuImportReport WHERE ir:sourceFileName = 'rrp-rb2.csv'");
        assertEquals("ROLLBACK_COMPLETED", prop(b, "ir:state"));
        assertEquals(0, docs(b) + errors(b));

        DocumentModel c = reconcile(imported("rrp-rb3.csv", "File,rrp-rb3a,A\nNoSuchType,rrp-rb3b,B\n"));
        // An errors-only rollback keeps the document and deletes the error, so one line is
        // unaccounted for and the report becomes READY_TO_RESUME.
        run("StreamImporter.RollbackImport", c, "errorsOnly", true);
        assertEquals("READY_TO_RESUME", prop(c, "ir:state"));
        assertEquals(1, docs(c));
        assertEquals(0, errors(c));

        // pending and running reports are refused
        DocumentModel pending = register("rrp-rb4.csv", "type,name,dc:title\nFile,rrp-rb4a,A\n");
        // The refusal must carry "Not possible to rollback" and leave the state as it was.
        Exception e = assertThrows(Exception.class, () -> run("StreamImporter.RollbackImport", pending));
        assertTrue(String.valueOf(e.getMessage()).contains("Not possible to rollback"), e.getMessage());
        assertEquals("PENDING", prop(pending, "ir:state"));
        DocumentModel running = set(c, "ir:state", "RUNNING");
        assertThrows(Exception.class, () -> run("StreamImporter.RollbackImport", running));
        // The refused rollback of the RUNNING report deleted nothing.
        assertEquals(1, docs(c));
    }

    @Test
    void setToPendingResetsCompletesOrFails() throws Exception {
        // CANCELLED with nothing imported: back to PENDING, the reason kept as a note
        DocumentModel a = register("rrp-sp1.csv", "type,name,dc:title\nFile,rrp-sp1a,A\nFile,rrp-sp1b,B\n");
        // Nothing was processed, so the report holds no documents or errors when it is cancelled.
        run("StreamImporter.CancelImport", a, "failureMessage", "stop");
        assertEquals("CANCELLED", prop(a, "ir:state"));
        // From CANCELLED, SetToPending goes back to PENDING. It stores the reason as a note,
        // clears the failure message and raises retryCount from none to 1.
        run("StreamImporter.SetToPending", reload(a), "reason", "retry it");
        assertEquals("PENDING", prop(a, "ir:state"));
        assertTrue(List.of((String[]) prop(a, "ir:notes")).contains("retry it"));
        assertEquals(null, prop(a, "ir:failureMessage"));
        assertEquals(1L, prop(a, "ir:retryCount"));

        // every line accounted for: reconciled to COMPLETED
        DocumentModel b = imported("rrp-sp2.csv", "File,rrp-sp2a,A\nNoSuchType,rrp-sp2b,B\n");
        // 1 document and 1 creation error cover both lines, so the report is reconciled to
        // COMPLETED instead of being reset to PENDING.
        run("StreamImporter.SetToPending", set(b, "ir:state", "FAILED"));
        assertEquals("COMPLETED", prop(b, "ir:state"));

        // more records than lines: FAILED with the validation errors, saved
        DocumentModel c = imported("rrp-sp3.csv", "File,rrp-sp3a,A\nFile,rrp-sp3b,B\n");
        // 2 documents against a forced total of 1 line fails validation. The report ends FAILED
        // with that message, and the reason is still added as a note.
        run("StreamImporter.SetToPending", set(c, "ir:state", "CANCELLED", "ir:totalLines", 1L), "reason", "again");
        assertEquals("FAILED", prop(c, "ir:state"));
        assertTrue(String.valueOf(prop(c, "ir:failureMessage")).contains("more processed lines than total lines"),
                String.valueOf(prop(c, "ir:failureMessage")));
        assertTrue(List.of((String[]) prop(c, "ir:notes")).contains("again"));

        DocumentModel running = set(c, "ir:state", "RUNNING");
        // A RUNNING report is refused and keeps its state.
        assertThrows(Exception.class, () -> run("StreamImporter.SetToPending", running));
        assertEquals("RUNNING", prop(c, "ir:state"));
    }
}
