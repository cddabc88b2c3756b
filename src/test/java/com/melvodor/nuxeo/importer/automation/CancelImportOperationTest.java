/*
 * Checks that StreamImporter.CancelImport ends a PENDING report as CANCELLED and refuses a
 * COMPLETED one. It also checks that user1, who is not an administrator, is refused by both the
 * create and the cancel operations and changes nothing. Reports are registered through
 * HostTestBase.register, which runs as Administrator.
 */
package com.melvodor.nuxeo.importer.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melvodor.nuxeo.HostTestBase;

import org.junit.jupiter.api.Test;
import org.nuxeo.ecm.core.api.DocumentModel;

/** StreamImporter.CancelImport, and the administrator check of the import operations. */
class CancelImportOperationTest extends HostTestBase {

    @Test
    void cancelsPendingAndRefusesCompleted() throws Exception {
        DocumentModel pending = register("CIOT_pending.csv", "type,name,dc:title\nFile,a,A\n");
        DocumentModel cancelled = (DocumentModel) run(CancelImportOperation.ID, pending);
        assertEquals("CANCELLED", prop(cancelled, "ir:state"));
        assertEquals(Boolean.TRUE, prop(cancelled, "ir:finalized"));
        // With no failureMessage param the report gets the operation's DEFAULT_MESSAGE.
        assertEquals(CancelImportOperation.DEFAULT_MESSAGE, prop(cancelled, "ir:failureMessage"));

        // A CSV holding only its header is registered straight as COMPLETED, which gives a report
        // the cancel must refuse.
        DocumentModel completed = register("CIOT_completed.csv", "type,name,dc:title\n");
        assertEquals("COMPLETED", prop(completed, "ir:state"));
        assertThrows(Exception.class, () -> run(CancelImportOperation.ID, completed, "failureMessage", "stop"));
        // The state is read again after the throw to show the refused cancel wrote nothing.
        assertEquals("COMPLETED", prop(completed, "ir:state"));
    }

    @Test
    void nonAdministratorIsRefused() throws Exception {
        String path = csv("CIOT_user.csv", "type,name,dc:title\nFile,a,A\n");
        assertThrows(Exception.class, () -> runAs("user1", CreatePendingImportOperation.ID, null, "csvFilePath", path,
                "parentPath", "/default-domain/workspaces"));
        // The refused create must leave no report behind, found by its source file name.
        assertEquals(0, session.query("SELECT * FROM limuImportReport WHERE ir:sourceFileName = 'CIOT_user.csv'").size());

        DocumentModel pending = register("CIOT_user2.csv", "type,name,dc:title\nFile,a,A\n");
        assertThrows(Exception.class, () -> runAs("user1", CancelImportOperation.ID, pending));
        // The refused cancel leaves the report PENDING.
        assertEquals("PENDING", prop(pending, "ir:state"));
    }
}
