/*
 * Adds main-file blob access, lifecycle state and parent path to the inherited Dublin Core
 * accessors; setFileContent only changes the in-memory document until save is called.
 */
package com.melvodor.nuxeo.adapter;

import com.melvodor.nuxeo.importer.ImporterConstants;
import com.melvodor.nuxeo.utils.NuxeoUtils;

import java.io.Serializable;

import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.DocumentModel;

public class DcAdapter extends LimuAdapterTemplate {

    public DcAdapter(DocumentModel doc) {
        super(doc);
    }

    public void setFileContent(Blob blob) {
        doc.setPropertyValue(ImporterConstants.FILE_CONTENT, (Serializable) blob);
    }

    public Blob getFileContent() {
        return (Blob) doc.getPropertyValue(ImporterConstants.FILE_CONTENT);
    }

    public String getLifeCycleState() {
        return doc.getCurrentLifeCycleState();
    }

    public String getParentPath() {
        // Drops the last path segment, so "/domain/ws/doc" gives "/domain/ws".
        return NuxeoUtils.nuxeoPath(doc.getPathAsString()).removeLastSegments(1).toString();
    }
}
