/*
 * Stand-in of the host's blob factory (not the real one): in-memory blobs from text, bytes or
 * streams, file blobs, and empty temporary file blobs.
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

    public static Blob createBlob(String string) {
        return new StringBlob(string);
    }

    public static Blob createBlob(String string, String mimeType) {
        return new StringBlob(string, mimeType);
    }

    public static Blob createBlob(String string, String mimeType, String encoding, String filename) {
        return new StringBlob(string, mimeType, encoding, filename);
    }

    public static Blob createBlob(byte[] bytes, String mimeType) {
        return new ByteArrayBlob(bytes, mimeType);
    }

    public static Blob createBlob(File file) {
        return new FileBlob(file);
    }

    public static Blob createBlob(File file, String mimeType) {
        return new FileBlob(file, mimeType);
    }

    public static Blob createBlob(InputStream in) throws IOException {
        return createBlob(in, "application/octet-stream", null);
    }

    public static Blob createBlob(InputStream in, String mimeType) throws IOException {
        return createBlob(in, mimeType, null);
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
