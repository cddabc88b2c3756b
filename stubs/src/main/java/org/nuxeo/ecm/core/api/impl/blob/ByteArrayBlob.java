/*
 * Stand-in of the host's in-memory blob (not the real one).
 */
package org.nuxeo.ecm.core.api.impl.blob;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ByteArrayBlob extends AbstractBlob {

    private static final long serialVersionUID = 1L;

    protected final byte[] bytes;

    public ByteArrayBlob(byte[] bytes, String mimeType, String encoding) {
        // A null array becomes empty here; the platform's ByteArrayBlob throws instead.
        this.bytes = bytes == null ? new byte[0] : bytes;
        this.mimeType = mimeType;
        this.encoding = encoding;
    }

    @Override
    public InputStream getStream() {
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public long getLength() {
        return bytes.length;
    }
}
