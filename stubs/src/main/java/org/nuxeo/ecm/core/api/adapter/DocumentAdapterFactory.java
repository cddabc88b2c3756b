/*
 * Stand-in of the host's document adapter factory (not the real one); factories are contributed to
 * DocumentAdapterService#adapters and called by DocumentModel.getAdapter.
 */
package org.nuxeo.ecm.core.api.adapter;

import org.nuxeo.ecm.core.api.DocumentModel;

public interface DocumentAdapterFactory {

    Object getAdapter(DocumentModel doc, Class<?> itf);
}
