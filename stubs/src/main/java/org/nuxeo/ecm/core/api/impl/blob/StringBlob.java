/*
 * Stand-in of the host's text blob (not the real one): text/plain in UTF-8 unless told otherwise.
 */
package org.nuxeo.ecm.core.api.impl.blob;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class StringBlob extends AbstractBlob {

    private static final long serialVersionUID = 1L;

    protected final String string;

    public StringBlob(String string) {
        this(string, "text/plain", "UTF-8");
    }

    public StringBlob(String string, String mimeType, String encoding) {
        this.string = string == null ? "" : string;
        this.mimeType = mimeType;
        this.encoding = encoding;
    }

    @Override
    public InputStream getStream() {
        return new ByteArrayInputStream(getByteArray());
    }

    @Override
    public String getString() {
        return string;
    }

    @Override
    public byte[] getByteArray() {
        return string.getBytes(charset());
    }

    @Override
    public long getLength() {
        return getByteArray().length;
    }
}
