/*
 * Stand-in of the host's managed blob (not the real one): a reference to a binary of the
 * repository's binary store by key ("<repository>:<digest>" or "<digest>"); reading it fails when
 * the stand-in's repository holds no binary of that digest.
 */
package org.nuxeo.ecm.core.blob;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.nuxeo.ecm.core.api.impl.blob.AbstractBlob;
import org.nuxeo.standin.Repository;

public class SimpleManagedBlob extends AbstractBlob {

    private static final long serialVersionUID = 1L;

    private final String key;

    private final Long length;

    public SimpleManagedBlob(BlobInfo info) {
        this.key = info.key;
        this.length = info.length;
        this.mimeType = info.mimeType;
        this.encoding = info.encoding;
        this.filename = info.filename;
        this.digest = info.digest;
    }

    @Override
    public InputStream getStream() throws IOException {
        String d = digest != null ? digest : key == null ? null : key.substring(key.indexOf(':') + 1);
        byte[] bytes = d == null ? null : Repository.get().binary(d);
        if (bytes == null) {
            throw new IOException("No binary stored for blob key " + key);
        }
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public long getLength() {
        return length == null ? -1 : length;
    }
}
