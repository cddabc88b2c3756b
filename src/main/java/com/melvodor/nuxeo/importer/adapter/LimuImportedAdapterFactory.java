/*
 * Adapts any document that has the LimuImported facet, whatever its type or the requested class,
 * and returns null for all others.
 */
package com.melvodor.nuxeo.importer.adapter;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.adapter.DocumentAdapterFactory;

public class LimuImportedAdapterFactory implements DocumentAdapterFactory {

	@Override
	public Object getAdapter(DocumentModel doc, Class<?> itf) {
		if (doc.hasFacet("LimuImported") ) {
			return new LimuImportedAdapter(doc);
		}

		return null;
	}
}
