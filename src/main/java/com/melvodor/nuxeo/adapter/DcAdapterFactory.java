/*
 * Returns a new DcAdapter for any document with the dublincore schema, whatever interface is asked
 * for, else null.
 */
package com.melvodor.nuxeo.adapter;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.adapter.DocumentAdapterFactory;

public class DcAdapterFactory implements DocumentAdapterFactory {

    @Override
    public Object getAdapter(DocumentModel doc, Class<?> itf) {
        if (doc.hasSchema("dublincore")) {
            return new DcAdapter(doc);
        }
        return null;
    }

}
