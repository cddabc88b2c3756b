/*
 * Stand-in of the host's text blob (not the real one): text/plain in UTF-8 unless told otherwise.
 */
package org.nuxeo.ecm.core.api.impl.blob;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class StringBlob extends AbstractBlob {

    private static final long serialVersionUID = 1L;

    protected final String string;

    public StringBlob(String string) {
        this(string, "text/plain", "UTF-8", null);
    }

    public StringBlob(String string, String mimeType) {
        this(string, mimeType, "UTF-8", null);
    }

    public StringBlob(String string, String mimeType, String encoding) {
        this(string, mimeType, encoding, null);
    }

    public StringBlob(String string, String mimeType, String encoding, String filename) {
        this.string = string == null ? "" : string;
        this.mimeType = mimeType;
        this.encoding = encoding;
        this.filename = filename;
    }

    private Charset charset() {
        return encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
    }

    @Override
    public InputStream getStream() {
        return new ByteArrayInputStream(string.getBytes(charset()));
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
