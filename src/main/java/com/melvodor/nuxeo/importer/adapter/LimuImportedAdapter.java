/*
 * Reads and writes the limuImported properties on any document that carries the LimuImported
 * facet. They record the report id, the source file name, the line number and the node id of the
 * record the document came from, plus the Calendar when it was imported.
 */
package com.melvodor.nuxeo.importer.adapter;

import com.melvodor.nuxeo.adapter.LimuAdapterTemplate;

import java.util.Calendar;

import org.nuxeo.ecm.core.api.DocumentModel;

public class LimuImportedAdapter extends LimuAdapterTemplate {
	public LimuImportedAdapter(DocumentModel doc) {
		super(doc);
	}

	/**
	 * The value is cast straight to Long, so it must be stored as a Long; an unset property gives
	 * null.
	 */
	public Long getLineNumber() {
		return (Long) doc.getPropertyValue("limuImported:lineNumber");
	}

	public void setLineNumber(Long value) {
		doc.setPropertyValue("limuImported:lineNumber", value);
	}

	/**
	 * This report id is also stored as ire:reportId on error documents, which lets imported
	 * documents and errors be matched to the same report.
	 */
	public String getReportId() {
		return  (String) doc.getPropertyValue("limuImported:reportId");
	}
	public void setReportId(String value) {
		doc.setPropertyValue("limuImported:reportId", value);
	}

	public String getSourceFileName() {
		return  (String) doc.getPropertyValue("limuImported:sourceFileName");
	}

	public void setSourceFileName(String value) {
		doc.setPropertyValue("limuImported:sourceFileName", value);
	}
	public void setNodeId(String value) {
		doc.setPropertyValue("limuImported:nodeId", value);
	}

	public String getNodeId() {
		return (String) doc.getPropertyValue("limuImported:nodeId");
	}
	public void setImported(Calendar value) {
		doc.setPropertyValue("limuImported:imported", value);
	}

	public Calendar getImported() {
		return (Calendar) doc.getPropertyValue("limuImported:imported");
	}


}
