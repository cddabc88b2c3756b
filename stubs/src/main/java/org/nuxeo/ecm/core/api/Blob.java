/*
 * Stand-in of the host's binary value (not the real one): content with file name, MIME type,
 * encoding and digest.
 */
package org.nuxeo.ecm.core.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface Blob {

    InputStream getStream() throws IOException;

    byte[] getByteArray() throws IOException;

    String getString() throws IOException;

    /** The backing file, or null when the content is not in a file. */
    File getFile();

    long getLength();

    String getFilename();

    String getMimeType();

    String getEncoding();

    String getDigest();

    void setFilename(String filename);

    void setMimeType(String mimeType);

    void setEncoding(String encoding);

    void setDigest(String digest);
}
