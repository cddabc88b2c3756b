/*
 * Stand-in of the host's blob base class (not the real one): the metadata of a blob and the reading
 * helpers built on getStream.
 */
package org.nuxeo.ecm.core.api.impl.blob;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.nuxeo.ecm.core.api.Blob;

public abstract class AbstractBlob implements Blob, Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    protected String filename;

    protected String mimeType;

    protected String encoding;

    protected String digest;

    @Override
    public byte[] getByteArray() throws IOException {
        try (InputStream in = getStream()) {
            return in.readAllBytes();
        }
    }

    @Override
    public String getString() throws IOException {
        return new String(getByteArray(), charset());
    }

    /** The charset of the encoding, UTF-8 when none is set. */
    protected Charset charset() {
        return encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
    }

    @Override
    public File getFile() {
        return null;
    }

    @Override
    public String getFilename() {
        return filename;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String getEncoding() {
        return encoding;
    }

    @Override
    public String getDigest() {
        return digest;
    }

    @Override
    public void setFilename(String filename) {
        this.filename = filename;
    }

    @Override
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    @Override
    public void setDigest(String digest) {
        this.digest = digest;
    }

    /** A copy of the metadata sharing the same content (the repository keeps its own copies). */
    public AbstractBlob copy() {
        try {
            return (AbstractBlob) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + filename + ", " + mimeType + ", " + getLength() + " bytes]";
    }
}
