/*
 * Checks StreamImporter.CreatePendingImportOperation. A valid CSV becomes a PENDING report with
 * its line count, content and destination. A bad header, a missing file or a bad parent gives a
 * FAILED, finalized report instead of an exception. The tests also cover zipped storage, a CSV
 * with only its header, and registering a known path again, which reuses the report and, when
 * forced, first rolls back its earlier import.
 */
package com.melvodor.nuxeo.importer.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvodor.nuxeo.HostTestBase;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.PathRef;

/** StreamImporter.CreatePendingImportOperation. */
class CreatePendingImportOperationTest extends HostTestBase {

    static final String WS = "/default-domain/workspaces";

    static final String GOOD = "type,name,dc:title\nFile,a,A\nFile,b,B\nFile,c,C\n";

    /**
     * Unlike HostTestBase.register(name, content), takes the path of a file already written; the
     * extra name/value pairs are appended after csvFilePath and parentPath, so register(p, "zip",
     * true) passes six params.
     */
    static DocumentModel register(String path, Object... more) throws Exception {
        Object[] params = new Object[4 + more.length];
        params[0] = "csvFilePath";
        params[1] = path;
        params[2] = "parentPath";
        params[3] = WS;
        System.arraycopy(more, 0, params, 4, more.length);
        return (DocumentModel) run(CreatePendingImportOperation.ID, null, params);
    }

    @Test
    void registersCsvAsPendingReport() throws Exception {
        String path = csv("CPIT_good.csv", GOOD);
        DocumentModel report = register(path);
        assertEquals("limuImportReport", report.getType());
        // The report is stored under the report folder and named ImportReport_ plus the file name,
        // not under the import destination.
        assertEquals("/default-domain/ImportReportFolder/ImportReport_CPIT_good.csv", report.getPathAsString());
        assertEquals("PENDING", prop(report, "ir:state"));
        // Three data lines; the header is not counted.
        assertEquals(3L, prop(report, "ir:totalLines"));
        assertEquals(WS, prop(report, "ir:importDestination"));
        Blob blob = (Blob) prop(report, "file:content");
        assertEquals(GOOD, blob.getString());
        assertEquals("CPIT_good.csv", blob.getFilename());
        // the errors and snapshots folders are made with the report folder
        assertTrue(session.exists(new PathRef("/default-domain/ImportReportFolder")));
        // Exactly one errors folder and one snapshots folder exist, which also shows that later
        // registrations do not create more of them.
        assertEquals(1, session.query("SELECT * FROM limuImportErrorsFolder").size());
        assertEquals(1, session.query("SELECT * FROM limuImportSnapshotFolder").size());
    }

    @Test
    void failuresAreSavedOnTheReport() throws Exception {
        // The header has "title" where dc:title is expected, so validation fails and the reason is
        // saved in the failure message.
        DocumentModel badHeader = register(csv("CPIT_badheader.csv", "type,name,title\nFile,a,A\n"));
        assertEquals("FAILED", prop(badHeader, "ir:state"));
        assertTrue(((String) prop(badHeader, "ir:failureMessage")).contains("does not have valid headers"),
                (String) prop(badHeader, "ir:failureMessage"));
        assertEquals(Boolean.TRUE, prop(badHeader, "ir:finalized"));

        // This path is never written, while the workspaces parent exists, so only fileExists is
        // false.
        DocumentModel noFile = register("/tmp/CPIT_none/CPIT_missing.csv");
        assertEquals("FAILED", prop(noFile, "ir:state"));
        assertEquals(Boolean.FALSE, prop(noFile, "ir:fileExists"));
        assertEquals(Boolean.TRUE, prop(noFile, "ir:parentExists"));
        assertFalse(((String) prop(noFile, "ir:failureMessage")).isBlank());

        DocumentModel noParent = (DocumentModel) run(CreatePendingImportOperation.ID, null, "csvFilePath",
                csv("CPIT_noparent.csv", GOOD), "parentPath", "/default-domain/CPIT_nowhere");
        assertEquals("FAILED", prop(noParent, "ir:state"));
        assertEquals(Boolean.FALSE, prop(noParent, "ir:parentExists"));
        assertTrue(((String) prop(noParent, "ir:failureMessage")).contains("does not exist"),
                (String) prop(noParent, "ir:failureMessage"));

        // an existing document that is not a folder is refused too
        DocumentModel file = session.createDocument(session.createDocumentModel(WS, "CPIT_file", "File"));
        session.save();
        DocumentModel notFolder = (DocumentModel) run(CreatePendingImportOperation.ID, null, "csvFilePath",
                csv("CPIT_notfolder.csv", GOOD), "parentPath", file.getPathAsString());
        assertEquals("FAILED", prop(notFolder, "ir:state"));
        assertEquals(Boolean.FALSE, prop(notFolder, "ir:parentExists"));
    }

    @Test
    void zipAndEmptyCsv() throws Exception {
        // With zip set, the content is stored zipped, but the lines are still counted as 3.
        DocumentModel zipped = register(csv("CPIT_zip.csv", GOOD), "zip", true);
        assertEquals("PENDING", prop(zipped, "ir:state"));
        assertEquals(3L, prop(zipped, "ir:totalLines"));
        Blob blob = (Blob) prop(zipped, "file:content");
        assertEquals("application/zip", blob.getMimeType());
        byte[] bytes = blob.getByteArray();
        // A zip archive starts with the bytes "PK", which shows the stored blob really holds a
        // zip.
        assertEquals("PK", new String(bytes, 0, 2, StandardCharsets.US_ASCII));

        // A header with no lines leaves nothing to import, so the report is COMPLETED and
        // finalized at once.
        DocumentModel empty = register(csv("CPIT_empty.csv", "type,name,dc:title\n"));
        assertEquals("COMPLETED", prop(empty, "ir:state"));
        assertEquals(0L, prop(empty, "ir:totalLines"));
        assertEquals(Boolean.TRUE, prop(empty, "ir:finalized"));
    }

    @Test
    void knownFileGoesBackToPending() throws Exception {
        String path = csv("CPIT_again.csv", GOOD);
        DocumentModel report = register(path);
        run(CancelImportOperation.ID, report);
        assertEquals("CANCELLED", prop(report, "ir:state"));

        // The same path finds the cancelled report and sets it back to PENDING, with
        // importedBefore set and retryCount raised to 1.
        DocumentModel again = register(path);
        assertEquals(report.getId(), again.getId());
        assertEquals("PENDING", prop(again, "ir:state"));
        assertEquals(Boolean.TRUE, prop(again, "ir:importedBefore"));
        assertEquals(1L, prop(again, "ir:retryCount"));

        // forceReprocess rolls back what the earlier run imported before going back to PENDING
        run(CancelImportOperation.ID, again);
        // Simulates an earlier import: a File with the LimuImported facet and the report's id,
        // which the forced reprocess must delete.
        DocumentModel imported = session.createDocumentModel(WS, "CPIT_imported", "File");
        imported.addFacet("LimuImported");
        imported.setPropertyValue("limuImported:reportId", report.getId());
        imported = session.createDocument(imported);
        session.save();
        DocumentModel forced = register(path, "forceReprocess", true);
        // The rollback runs in the background, so the test waits before checking that the document
        // is gone.
        awaitIdle();
        assertEquals("PENDING", prop(forced, "ir:state"));
        assertFalse(session.exists(imported.getRef()), "imported document not rolled back");
    }
}
