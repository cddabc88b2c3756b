/*
 * Stand-in of the host's file-backed blob (not the real one); temporary files come from
 * Blobs.createBlobWithExtension.
 */
package org.nuxeo.ecm.core.api.impl.blob;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class FileBlob extends AbstractBlob {

    private static final long serialVersionUID = 1L;

    protected final File file;

    public FileBlob(File file) {
        this.file = file;
        this.mimeType = "application/octet-stream";
        this.filename = file.getName();
    }

    @Override
    public InputStream getStream() throws IOException {
        return Files.newInputStream(file.toPath());
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public long getLength() {
        return file.length();
    }
}
