/*
 * Stand-in of the host's blob factory (not the real one): in-memory blobs from streams or JSON
 * text, and empty temporary file blobs.
 */
package org.nuxeo.ecm.core.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.nuxeo.ecm.core.api.impl.blob.ByteArrayBlob;
import org.nuxeo.ecm.core.api.impl.blob.FileBlob;
import org.nuxeo.ecm.core.api.impl.blob.StringBlob;

public class Blobs {

    private Blobs() {
    }

    /** Reads the whole stream (the caller closes it). */
    public static Blob createBlob(InputStream in, String mimeType, String encoding) throws IOException {
        return new ByteArrayBlob(in.readAllBytes(), mimeType, encoding);
    }

    /** An empty temporary file blob; ext is like ".zip" (or null). The file is deleted at exit. */
    public static Blob createBlobWithExtension(String ext) throws IOException {
        File file = File.createTempFile("nxblob-", ext == null ? ".tmp" : ext);
        file.deleteOnExit();
        return new FileBlob(file);
    }

    public static Blob createJSONBlob(String json) {
        return new StringBlob(json, "application/json", "UTF-8");
    }
}
