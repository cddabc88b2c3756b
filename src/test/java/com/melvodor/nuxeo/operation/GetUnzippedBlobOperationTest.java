/*
 * Checks Document.GetUnzippedBlob on two reports. One created with zip true must give back the CSV
 * text and file name. One registered plain and read at xpath file:content must come back with
 * unchanged text and a text/csv type.
 */
package com.melvodor.nuxeo.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melvodor.nuxeo.HostTestBase;

import org.junit.jupiter.api.Test;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.DocumentModel;

/** Document.GetUnzippedBlob. */
class GetUnzippedBlobOperationTest extends HostTestBase {

    /**
     * Shared input, compared verbatim with both outputs.
     */
    static final String CSV = "type,name,dc:title\nFile,a,A\n";

    @Test
    void unzipsFirstEntryOrReturnsBlobAsIs() throws Exception {
        DocumentModel zipped = (DocumentModel) run("StreamImporter.CreatePendingImportOperation", null, "csvFilePath",
                csv("GUBT_zip.csv", CSV), "parentPath", "/default-domain/workspaces", "zip", true);
        // The reloaded document is passed so the operation sees it as stored rather than the model
        // the create call returned.
        Blob unzipped = (Blob) run(GetUnzippedBlobOperation.ID, reload(zipped));
        assertEquals(CSV, unzipped.getString());
        assertEquals("GUBT_zip.csv", unzipped.getFilename());

        DocumentModel plain = register("GUBT_plain.csv", CSV);
        Blob same = (Blob) run(GetUnzippedBlobOperation.ID, reload(plain), "xpath", "file:content");
        assertEquals(CSV, same.getString());
        assertEquals("text/csv", same.getMimeType());
    }
}
