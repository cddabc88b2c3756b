/*
 * Operation that reads a blob property of the input document and, if it is a zip archive, returns
 * the first file inside it instead. The xpath defaults to file:content. A missing or unreadable
 * property yields null, and a non-zip blob is returned unchanged. Unzipping is delegated to
 * BlobZipUtils.unzipBlob, with the raw blob returned when extraction fails.
 */
package com.melvodor.nuxeo.operation;

import com.melvodor.nuxeo.utils.BlobZipUtils;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.DocumentModel;

/**
 * Converts a zip archive blob to its first contained file, transparently unzipping it.
 * <p>If the blob at the provided xpath is not a zip archive, returns the blob as is.
 */
@Operation(
        id = GetUnzippedBlobOperation.ID,
        category = "Conversion",
        label = "Get Unzipped Blob",
        description = "Returns the blob at the given xpath, transparently unzipping it if it is a zip archive."
)
public class GetUnzippedBlobOperation {

    public static final String ID = "Document.GetUnzippedBlob";

    private static final String DEFAULT_XPATH = "file:content";
    private static final String ZIP_MIME_TYPE = "application/zip";
    private static final Logger log = Logger.getLogger(GetUnzippedBlobOperation.class.getName());

    @Param(name = "xpath", required = false)
    protected String xpath = DEFAULT_XPATH;

    @OperationMethod
    public Blob run(DocumentModel doc) {
        // A blank xpath parameter is treated the same as an absent one.
        String effectiveXPath = (xpath == null || xpath.isBlank()) ? DEFAULT_XPATH : xpath;
        Blob blob;
        try {
            blob = (Blob) doc.getPropertyValue(effectiveXPath);
        } catch (Exception e) {
            log.log(Level.FINE,
                    "No blob property at xpath '" + effectiveXPath + "' on document " + doc.getId(), e);
            return null;
        }
        if (blob == null) {
            return null;
        }
        String mimeType = blob.getMimeType();
        // Detection uses only the declared MIME type, compared case-insensitively; a zip with
        // another MIME type, or with none, passes through as is.
        if (!ZIP_MIME_TYPE.equalsIgnoreCase(mimeType)) {
            return blob;
        }
        try {
            return BlobZipUtils.unzipBlob(blob);
        } catch (IOException e) {
            log.log(Level.WARNING,
                    "Failed to unzip blob at xpath '" + effectiveXPath + "' on document " + doc.getId()
                            + "; returning raw blob", e);
            return blob;
        }
    }
}
