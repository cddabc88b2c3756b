/*
 * Stand-in of the host's blob descriptor (not the real one): key, metadata and digest of a stored binary.
 */
package org.nuxeo.ecm.core.blob;

import java.io.Serializable;

public class BlobInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public String key;

    public String mimeType;

    public String encoding;

    public String filename;

    public Long length;

    public String digest;
}
