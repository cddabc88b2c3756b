/*
 * Builds the status adapter for LimuImportStatus documents that have the dublincore schema,
 * whatever class is requested; for any other document it returns null.
 */
package com.melvodor.nuxeo.importer.adapter;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.adapter.DocumentAdapterFactory;

public class LimuImportStatusAdapterFactory implements DocumentAdapterFactory {

	@Override
	public Object getAdapter(DocumentModel doc, Class<?> itf) {
		if ("LimuImportStatus".equals(doc.getType()) && doc.hasSchema("dublincore")) {
			return new LimuImportStatusAdapter(doc);
		}

		return null;
	}
}
