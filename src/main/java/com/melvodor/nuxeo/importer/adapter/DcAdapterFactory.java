/*
 * Hands out the DcAdapter from the com.melvodor.nuxeo.adapter package for any document carrying the
 * dublincore schema, and null otherwise, whatever interface is requested.
 */
package com.melvodor.nuxeo.importer.adapter;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.adapter.DocumentAdapterFactory;

public class DcAdapterFactory implements DocumentAdapterFactory {
    public Object getAdapter(DocumentModel doc, Class<?> itf) {
        if (doc.hasSchema("dublincore")) {
            return new com.melvodor.nuxeo.adapter.DcAdapter(doc);
        } else {
            return null;
        }
    }
}
