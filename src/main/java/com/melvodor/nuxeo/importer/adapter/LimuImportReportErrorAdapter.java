/*
 * Wraps an import-error document and reads and writes its ire: properties on the wrapped
 * DocumentModel; the setters change only that in-memory model, so the caller still has to save the
 * document before the values are stored.
 */
package com.melvodor.nuxeo.importer.adapter;

import com.melvodor.nuxeo.adapter.LimuAdapterTemplate;

import org.nuxeo.ecm.core.api.DocumentModel;

public class LimuImportReportErrorAdapter extends LimuAdapterTemplate {
	public LimuImportReportErrorAdapter(DocumentModel doc) {
		super(doc);
	}

	/**
	 * Fills every error field except the node id in one call, passing each argument unchanged to
	 * its setter, so a null argument is written to its property as null.
	 */
	public void setProperties(
		String category,
		String parent,
		Long line,
		String msg,
		String src,
		String destination,
		String sourceFilePath

	) {
		setErrorCategory(category);
		// The parent argument is stored under ire:reportId, and that is how this error points at
		// its report.
		setReportId(parent);
		setLineNumber(line);
		setErrorMessage(msg);
		setLineSource(src);
		setImportDestination(destination);
		setSourceFilePath(sourceFilePath);

	}

	public void setReportId(String id) {
		doc.setPropertyValue("ire:reportId", id);
	}

	public String getReportId() {
		return (String) doc.getPropertyValue("ire:reportId");
	}

	public void setLineNumber(Long value) {
		doc.setPropertyValue("ire:lineNumber", value);
	}

	/**
	 * The stored value is cast directly, so it must be a Long; an unset property gives null.
	 */
	public Long getLineNumber() {
		return (Long) doc.getPropertyValue("ire:lineNumber");
	}

	public void setErrorCategory(String value) {
		doc.setPropertyValue("ire:errorCategory", value);
	}

	public String getErrorCategory() {
		return (String) doc.getPropertyValue("ire:errorCategory");
	}

	public void setLineSource(String value) {
		doc.setPropertyValue("ire:lineSource", value);
	}

	public String getLineSource() {
		return (String) doc.getPropertyValue("ire:lineSource");
	}

	public void setErrorMessage(String value) {
		doc.setPropertyValue("ire:errorMessage", value);
	}

	public String getErrorMessage() {
		return (String) doc.getPropertyValue("ire:errorMessage");
	}

	public void setNodeId(String value) {
		doc.setPropertyValue("ire:nodeId", value);
	}

	public String getNodeId() {
		return (String) doc.getPropertyValue("ire:nodeId");
	}

	public void setSourceFilePath(String value) {
		doc.setPropertyValue("ire:sourceFilePath", value);
	}

	public String getSourceFilePath() {
		return (String) doc.getPropertyValue("ire:sourceFilePath");
	}

	public void setImportDestination(String value) {
		doc.setPropertyValue("ire:importDestination", value);
	}

	public String getImportDestination() {
		return (String) doc.getPropertyValue("ire:importDestination");
	}

}
