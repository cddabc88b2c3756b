/*
 * Returns an ImportStatSnapshotAdapter only for documents whose type is exactly
 * ImportStatSnapshot, matching getDocType, and null for every other type, whatever interface is
 * requested.
 */
package com.melvodor.nuxeo.importer.adapter;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.adapter.DocumentAdapterFactory;

public class ImportStatSnapshotAdapterFactory implements DocumentAdapterFactory {

    @Override
    public Object getAdapter(DocumentModel doc, Class<?> itf) {
        if ("ImportStatSnapshot".equals(doc.getType())) {
            return new com.melvodor.nuxeo.importer.adapter.ImportStatSnapshotAdapter(doc);
        } else return null;
    }
}
