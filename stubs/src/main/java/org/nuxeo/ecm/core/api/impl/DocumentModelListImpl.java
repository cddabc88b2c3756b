/*
 * Stand-in of the host's document list (not the real one): an ArrayList with the total size of the
 * query (the list size when not set).
 */
package org.nuxeo.ecm.core.api.impl;

import java.util.ArrayList;
import java.util.List;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;

public class DocumentModelListImpl extends ArrayList<DocumentModel> implements DocumentModelList {

    private static final long serialVersionUID = 1L;

    private long totalSize = -1;

    public DocumentModelListImpl() {
    }

    public DocumentModelListImpl(List<DocumentModel> list) {
        super(list);
    }

    public DocumentModelListImpl(List<DocumentModel> list, long totalSize) {
        super(list);
        this.totalSize = totalSize;
    }

    @Override
    public long totalSize() {
        return totalSize < 0 ? size() : totalSize;
    }
}
