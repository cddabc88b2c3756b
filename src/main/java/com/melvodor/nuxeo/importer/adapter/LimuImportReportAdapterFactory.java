/*
 * Creates the import-report adapter only for documents of type limuImportReport that carry the
 * dublincore schema, otherwise returning null, whatever interface was requested.
 */
package com.melvodor.nuxeo.importer.adapter;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.adapter.DocumentAdapterFactory;

public class LimuImportReportAdapterFactory implements DocumentAdapterFactory {

	@Override
	public Object getAdapter( DocumentModel doc, Class<?> itf) {
		if ("limuImportReport".equals(doc.getType())
				&& doc.hasSchema("dublincore")) {
			return new LimuImportReportAdapter(doc);
		}
		return null;
	}
}
