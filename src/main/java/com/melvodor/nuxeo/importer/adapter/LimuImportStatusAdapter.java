/*
 * Wraps the single import-status document, which holds a status string, an error string and a
 * last-update Calendar for each background listener under the limuimportstatus schema. Callers get
 * it through getSingletonAdapter, which finds the live document or creates it under the main
 * import folder. Every accessor only reads or changes the in-memory model, so the listeners that
 * share this document must save it for their writes to persist.
 */
package com.melvodor.nuxeo.importer.adapter;

import com.melvodor.nuxeo.adapter.LimuAdapterTemplate;
import com.melvodor.nuxeo.importer.utils.StreamImporterConfig;

import java.util.Calendar;

import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;

public class LimuImportStatusAdapter extends LimuAdapterTemplate {
	public LimuImportStatusAdapter(DocumentModel doc) {
		super(doc);
	}

	/**
	 * The query leaves out trashed documents, proxies and versions, so only the live document
	 * counts. If there is none, the method creates one named LimuImportStatus under the configured
	 * main import folder. If there are several, it takes the first result, and because the query
	 * has no ORDER BY, which one that is has no set rule.
	 */
	public static LimuImportStatusAdapter getSingletonAdapter(CoreSession session) {
		String parentPath = StreamImporterConfig.getMainImportFolderPath();
		DocumentModelList docs = session.query("select * from LimuImportStatus where ecm:isTrashed=0 and ecm:isProxy=0 and ecm:isVersion=0");
		LimuImportStatusAdapter response;
		if (docs.isEmpty()) {
			// Arguments are the parent path, the document name and the document type, in that
			// order.
			DocumentModel newStatus = session.createDocumentModel(parentPath, "LimuImportStatus", "LimuImportStatus");
			newStatus = session.createDocument(newStatus);
			response = newStatus.getAdapter(LimuImportStatusAdapter.class);
			response.setTitle("LimuImportStatus");
		} else {
			// The factory adapts only LimuImportStatus documents that have the dublincore schema,
			// so this lookup depends on that schema being present.
			response = docs.getFirst().getAdapter(LimuImportStatusAdapter.class);
		}

		return response;
	}

	/**
	 * The notify listener's fields have setters only, so this class can write them but never read
	 * them back.
	 */
	public void setNotifyListenerStatus(String value) {
		doc.setPropertyValue("limuimportstatus:NotifyListenerStatus", value);
	}

	public void setNotifyListenerError(String value) {
		doc.setPropertyValue("limuimportstatus:NotifyListenerError", value);
	}

	public void setNotifyListenerLastUpdate(Calendar value) {
		doc.setPropertyValue("limuimportstatus:NotifyListenerLastUpdate",value);
	}

	/**
	 * Each listener has three matching fields: a status string, an error string and a last-update
	 * Calendar.
	 */
	public void setCaptureImportStatSnapshotListenerStatus(String value) {
		doc.setPropertyValue("limuimportstatus:CaptureImportStatSnapshotListenerStatus",value);
	}

	public String getCaptureImportStatSnapshotListenerStatus() {
		return (String)doc.getPropertyValue("limuimportstatus:CaptureImportStatSnapshotListenerStatus");
	}

	public void setCaptureImportStatSnapshotListenerError(String value) {
		doc.setPropertyValue("limuimportstatus:CaptureImportStatSnapshotListenerError",value);
	}
	public String getCaptureImportStatSnapshotListenerError() {
		return (String)doc.getPropertyValue("limuimportstatus:CaptureImportStatSnapshotListenerError");
	}

	public void setCaptureImportStatSnapshotListenerLastUpdate(Calendar value) {
		doc.setPropertyValue("limuimportstatus:CaptureImportStatSnapshotListenerLastUpdate",value);
	}

	public Calendar getCaptureImportStatSnapshotListenerLastUpdate() {
		return (Calendar)doc.getPropertyValue("limuimportstatus:CaptureImportStatSnapshotListenerLastUpdate");
	}

	public void setScanImportBucketListenerStatus(String value) {
		doc.setPropertyValue("limuimportstatus:ScanImportBucketListenerStatus",value);
	}

	public String getScanImportBucketListenerStatus() {
		return (String)doc.getPropertyValue("limuimportstatus:ScanImportBucketListenerStatus");
	}

	public void setScanImportBucketListenerError(String value) {
		doc.setPropertyValue("limuimportstatus:ScanImportBucketListenerError",value);
	}
	public String getScanImportBucketListenerError() {
		return (String)doc.getPropertyValue("limuimportstatus:ScanImportBucketListenerError");
	}

	public void setScanImportBucketListenerLastUpdate(Calendar value) {
		doc.setPropertyValue("limuimportstatus:ScanImportBucketListenerLastUpdate",value);
	}

	public Calendar geScanImportBucketListenerLastUpdate() {
		return (Calendar)doc.getPropertyValue("limuimportstatus:ScanImportBucketListenerLastUpdate");
	}

	/**
	 * These accessors map to PendingImportSchedulerListener property names, not
	 * PendingImportListener, so any schema rename must keep the two in step.
	 */
	public void setPendingImportListenerStatus(String value) {
		doc.setPropertyValue("limuimportstatus:PendingImportSchedulerListenerStatus",value);
	}

	public String getPendingImportListenerStatus() {
		return (String)doc.getPropertyValue("limuimportstatus:PendingImportSchedulerListenerStatus");
	}

	public void setPendingImportListenerError(String value) {
		doc.setPropertyValue("limuimportstatus:PendingImportSchedulerListenerError",value);
	}
	public String getPendingImportListenerError() {
		return (String)doc.getPropertyValue("limuimportstatus:PendingImportSchedulerListenerError");
	}

	public void setPendingImportListenerLastUpdate(Calendar value) {
		doc.setPropertyValue("limuimportstatus:PendingImportSchedulerListenerLastUpdate",value);
	}

	public Calendar getPendingImportListenerLastUpdate() {
		return (Calendar)doc.getPropertyValue("limuimportstatus:PendingImportSchedulerListenerLastUpdate");
	}

	/**
	 * The reconcile accessors map to ReconcileCsvImportListener property names.
	 */
	public void setReconcileListenerStatus(String value) {
		doc.setPropertyValue("limuimportstatus:ReconcileCsvImportListenerStatus",value);
	}

	public String getReconcileListenerStatus() {
		return (String)doc.getPropertyValue("limuimportstatus:ReconcileCsvImportListenerStatus");
	}

	public void setReconcileListenerError(String value) {
		doc.setPropertyValue("limuimportstatus:ReconcileCsvImportListenerError",value);
	}
	public String getReconcileListenerError() {
		return (String)doc.getPropertyValue("limuimportstatus:ReconcileCsvImportListenerError");
	}

	public void setReconcileListenerLastUpdate(Calendar value) {
		doc.setPropertyValue("limuimportstatus:ReconcileCsvImportListenerLastUpdate",value);
	}

	public Calendar getReconcileListenerLastUpdate() {
		return (Calendar)doc.getPropertyValue("limuimportstatus:ReconcileCsvImportListenerLastUpdate");
	}


}
