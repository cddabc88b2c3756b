/*
 * Checks that the massRollbackAction bulk action, run over a query of reports, rolls back only the
 * reports its query matches. Each report is first imported and reconciled, and each matched report
 * is reconciled again after the bulk run to reach ROLLBACK_COMPLETED.
 */
package com.melvodor.nuxeo.importer.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melvodor.nuxeo.HostTestBase;

import org.junit.jupiter.api.Test;
import org.nuxeo.ecm.core.api.DocumentModel;

/** massRollbackAction run by the bulk framework over a query of reports. */
class MassRollbackActionTest extends HostTestBase {

    /**
     * Prefixes a type,name,dc:title header to the body, imports it, waits, and reconciles the
     * reloaded report, returning what ReconcileReport returns.
     */
    static DocumentModel completed(String name, String body) throws Exception {
        return (DocumentModel) run("StreamImporter.ReconcileReport", importCsv(name, "type,name,dc:title\n" + body));
    }

    /**
     * Counts imported documents and error documents of the report together, so mra-1 gives 2: one
     * File plus one error for the NoSuchType line.
     */
    static int left(DocumentModel report) {
        return session.query("SELECT * FROM Document WHERE limuImported:reportId = '" + report.getId()
                + "' OR ire:reportId = '" + report.getId() + "'").size();
    }

    @Test
    void massRollbackRollsBackEveryMatchedReport() throws Exception {
        DocumentModel a = completed("mra-1.csv", "File,mra-1a,A\nNoSuchType,mra-1b,B\n");
        DocumentModel b = completed("mra-2.csv", "File,mra-2a,A\nFile,mra-2b,B\n");
        DocumentModel other = completed("mra-3.csv", "File,mra-3a,A\n");
        assertEquals(2, left(a));
        run("Bulk.RunAction", null, "action", "massRollbackAction", "query",
                "SELECT * FROM limuImportReport WHERE ir:sourceFileName IN ('mra-1.csv', 'mra-2.csv')");
        awaitIdle();
        for (DocumentModel report : new DocumentModel[] { a, b }) {
            assertEquals(0, left(report));
            // the rollback ran async: the report waits in ROLLBACK for the reconcile
            assertEquals("ROLLBACK", prop(report, "ir:state"));
            run("StreamImporter.ReconcileReport", reload(report));
            assertEquals("ROLLBACK_COMPLETED", prop(report, "ir:state"));
        }
        // mra-3.csv is outside the IN list, so its one document and its COMPLETED state must
        // survive the bulk run.
        assertEquals(1, left(other));
        assertEquals("COMPLETED", prop(other, "ir:state"));
    }
}
