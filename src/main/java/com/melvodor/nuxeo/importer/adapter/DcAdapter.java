/*
 * Wraps a document to read and write its file content, lifecycle state and parent path.
 */
package com.melvodor.nuxeo.importer.adapter;

import com.melvodor.nuxeo.adapter.LimuAdapterTemplate;
import com.melvodor.nuxeo.utils.NuxeoUtils;

import java.io.Serializable;

import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.DocumentModel;

@SuppressWarnings("unused")
public class DcAdapter extends LimuAdapterTemplate {
    public DcAdapter(DocumentModel doc) {
        super(doc);
    }

    public void setFileContent(Blob blob) {
        // The blob goes straight into file:content; the cast lets any Blob pass as the
        // Serializable property value.
        doc.setPropertyValue("file:content", (Serializable) blob);
    }

    public Blob getFileContent() {
        return (Blob)doc.getPropertyValue("file:content");
    }

    public String getLifeCycleState() {
        return doc.getCurrentLifeCycleState();
    }

    public String getParentPath() {
        // Drops the last path segment, so a document at /a/b/c gives /a/b.
        return NuxeoUtils.nuxeoPath(doc.getPathAsString()).removeLastSegments(1).toString();
    }
}
