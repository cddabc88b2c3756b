/*
 * Builds the error adapter only for documents of type limuImportReportError that have the
 * dublincore schema, whatever class was asked for, and returns null for every other document.
 */
package com.melvodor.nuxeo.importer.adapter;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.adapter.DocumentAdapterFactory;

public class LimuImportReportErrorAdapterFactory implements DocumentAdapterFactory {

	@Override
	public Object getAdapter(DocumentModel doc, Class<?> itf) {
		if ("limuImportReportError".equals(doc.getType()) && doc.hasSchema("dublincore")) {
			return new LimuImportReportErrorAdapter(doc);
		}

		return null;
	}
}
