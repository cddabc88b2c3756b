/*
 * Wraps an import-report document and exposes its ir: schema properties as typed getters and
 * setters. It also builds NXQL queries that find reports, their error documents and the documents
 * they imported. Every setter changes only the in-memory DocumentModel; only the
 * resetImportStatsAndSave overloads call save. Counting goes either through the inherited count
 * helpers or through recount, which picks a search-based or a direct count per call. Static
 * helpers find reports by source file name and list pending, active and stale imports. They also
 * assemble bulk-delete queries and create new report documents whose adapter comes back through
 * getAdapter.
 */
package com.melvodor.nuxeo.importer.adapter;

import com.melvodor.nuxeo.CoreUtils;
import com.melvodor.nuxeo.adapter.DcAdapter;
import com.melvodor.nuxeo.importer.ImporterConstants;
import com.melvodor.nuxeo.importer.utils.DateUtils;
import com.melvodor.nuxeo.importer.utils.ImporterUtils;
import com.melvodor.nuxeo.importer.validator.LineNumberValidator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import lombok.extern.log4j.Log4j2;

import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.IterableQueryResult;
import org.nuxeo.ecm.core.query.sql.NXQL;

@Log4j2
public class LimuImportReportAdapter extends DcAdapter {

	/**
	 * Appended to every query below so trashed documents, versions and proxies never count as
	 * reports, errors or imported documents.
	 */
	private static final String NOT_DELETED_VERSION_PROXY = "ecm:isTrashed = 0 AND ecm:isVersion = 0 AND ecm:isProxy = 0";
	/**
	 * The format arguments are, in order, the document type, the property name and the value. The
	 * value is inserted between quotes as given, so callers escape it first, as the file-name
	 * lookups do with NXQL.escapeStringInner.
	 */
	public static final String NXQL_REPORT_FIND_BY_PATH = "SELECT * FROM Document WHERE ecm:primaryType = '%s' AND "
			+ NOT_DELETED_VERSION_PROXY + " AND %s = '%s'";

	/**
	 * The format arguments are the FROM type, the reference property and the report id. Only
	 * ecm:uuid is selected, so results carry document ids rather than full documents.
	 */
	public static final String NXQL_GET_RELATED_ERRORS = "SELECT ecm:uuid FROM %s WHERE "
			+ NOT_DELETED_VERSION_PROXY + " AND %s = '%s'";
	/**
	 * Lists reports in RUNNING or ROLLBACK, oldest first by dc:created.
	 */
	public static final String NXQL_ACTIVE_IMPORTS = "SELECT * FROM Document WHERE ecm:primaryType = '"
			+ "limuImportReport" + "'" + " AND ir:state IN ('RUNNING', 'ROLLBACK') AND "
			+ NOT_DELETED_VERSION_PROXY + " ORDER BY dc:created ASC";
	
		public LimuImportReportAdapter(DocumentModel doc) {
		super(doc);
	}

	public String getId() {
		return doc.getId();
	}
	
	public String getName() {
		return doc.getName();
	}
	
	public String getPath() {
		return doc.getPathAsString();
	}	
	
	/**
	 * The stored Boolean is returned as is, with no null default, unlike getTotalLines.
	 */
	public Boolean isFinalized() {
		return (Boolean) doc.getPropertyValue("ir:finalized");
	}

	public void setFinalized(Boolean value) {
		doc.setPropertyValue("ir:finalized",value);
	}

	public Boolean getImportedBefore() {
		return (Boolean) doc.getPropertyValue("ir:importedBefore");
	}

	public void setImportedBefore(Boolean value) {
		doc.setPropertyValue("ir:importedBefore",value);
	}

	public Boolean getFileExists() {
		return (Boolean) doc.getPropertyValue("ir:fileExists");
	}

	public void setFileExists(Boolean value) {
		doc.setPropertyValue("ir:fileExists",value);
	}

	public Boolean getParentExists() {
		return (Boolean) doc.getPropertyValue("ir:parentExists");
	}

	public void setParentExists(Boolean value) {
		doc.setPropertyValue("ir:parentExists",value);
	}

	public String getRunNodeId() {
		return (String) doc.getPropertyValue("ir:runNodeId"); 
	}

	public void setRunNodeId(String value) {
		doc.setPropertyValue("ir:runNodeId",value);
	}

	public String getCreateNodeId() {
		return (String) doc.getPropertyValue("ir:createNodeId"); 
	}

	public void setCreateNodeId(String value) {
		doc.setPropertyValue("ir:createNodeId",value);
	}
	/**
	 * Import Destination.
	 */
	public String getImportDestination(){
		return (String) doc.getPropertyValue("ir:importDestination");
	}

	public void setImportDestination(String value){
		doc.setPropertyValue("ir:importDestination",value);
	}	

	public String getFailureMessage() {
		return (String) doc.getPropertyValue("ir:failureMessage");
	}

	public void setFailureMessage(String value) {
		doc.setPropertyValue("ir:failureMessage", value);
	}


	/**
	 * True if total number of lines is greater than zero
	 */
	public Boolean hasLines() {
		// An unset line count reads as 0 through getTotalLines, so this gives false rather than
		// failing.
		return getTotalLines() > 0L;
	}

	public Long getTotalLines() {
		Long val = (Long) doc.getPropertyValue("ir:totalLines");
		// A missing value is mapped to 0, so a newly created report reports 0 lines.
		return val != null ? val : 0L;
	}

	public void setTotalLines(Long value) {
		doc.setPropertyValue("ir:totalLines",value);
	}

	public Long getTotalErrors() {
		// No default is applied here; incErrors does its own null-to-zero mapping before adding.
		return (Long) doc.getPropertyValue("ir:totalErrors");
	}

	public Long getTotalSuccessful() {
		return (Long) doc.getPropertyValue("ir:totalSuccessful");
	}


	public void setTotalSuccessful(Long value) {
		doc.setPropertyValue("ir:totalSuccessful",value);
	}

	public Long getTotalMissing() {
		return (Long) doc.getPropertyValue("ir:totalMissing");
	}

	public void setTotalMissing(Long value) {
		doc.setPropertyValue("ir:totalMissing",value);
	}

	public Long getTotalSubmitted() {
		return (Long) doc.getPropertyValue("ir:totalSubmitted");
	}

	public void setTotalSubmitted(Long value) {
		doc.setPropertyValue("ir:totalSubmitted",value);
	}	
	
	public Long getRetryCount() {
		return (Long) doc.getPropertyValue("ir:retryCount");
	}
	
	public void setRetryCount(Long value) {
		doc.setPropertyValue("ir:retryCount",value);
	}
	
	public void incRetryCount() {
		// The count is read, bumped and stored only in memory; it persists on the next save.
		Long retryCount = getRetryCount();
		// A null count counts as 0, so the first call stores 1; a stored 2 becomes 3.
		if (retryCount == null) retryCount = 0L;	
		setRetryCount(++retryCount);
	}
	
	public void resetRetryCount() {
		doc.setPropertyValue("ir:retryCount",0L);
	}	

	public Long getParsingErrorsCount(){
		return (Long) doc.getPropertyValue("ir:parsingErrors");
	}

	public void setParsingErrorsCount(Long value){
		doc.setPropertyValue("ir:parsingErrors",value);
	}

	public Long getCreationErrorsCount(){
		return (Long) doc.getPropertyValue("ir:creationErrors");
	}

	public void setCreationErrorsCount(Long value){
		doc.setPropertyValue("ir:creationErrors",value);
	}

	public Long getParsingTime(){
		return (Long) doc.getPropertyValue("ir:parsingTime");
	}

	public void setParsingTime(Long value){
		doc.setPropertyValue("ir:parsingTime",value);
	}

	public Long getParsingThroughput(){
		return (Long) doc.getPropertyValue("ir:parsingThroughput");
	}

	public void setParsingThroughput(Long value){
		doc.setPropertyValue("ir:parsingThroughput",value);
	}

	/**
	 * The lock is this adapter object, so it serializes increments only among callers that share
	 * this instance.
	 */
	public synchronized void incErrors() {
		incErrors(1L);
	}

	public synchronized void incErrors(Long value) {
		// Read-add-write under the same lock as setTotalErrors: a null total with value 5 stores
		// 5, and a further incErrors() makes it 6.
		Long totalErrors = (Long) doc.getPropertyValue("ir:totalErrors");
		totalErrors = (totalErrors != null ? totalErrors : 0L );
		totalErrors = totalErrors + value;
		setTotalErrors(totalErrors);
	}
	
	public synchronized void setTotalErrors(Long value) {
		doc.setPropertyValue("ir:totalErrors", value);
	}

	public String getSourceFileName() {
		return (String) doc.getPropertyValue("ir:sourceFileName");
	}

	public void setSourceFileName(String value) {
		doc.setPropertyValue("ir:sourceFileName",value);
	}

	public String getSourceFilePath() {
		return (String) doc.getPropertyValue("ir:sourceFilePath");
	}

	public void setSourceFilePath(String value) {
		doc.setPropertyValue("ir:sourceFilePath",value);
	}

	public String getOperationRunId() {
		return (String) doc.getPropertyValue("ir:operationRunId");
	}

	public void setOperationRunId(String value) {
		doc.setPropertyValue("ir:operationRunId",value);
	}

	public String getState() {
		// The is* checks below compare this string against PENDING, RUNNING, COMPLETED, FAILED,
		// CANCELLED, ROLLBACK_COMPLETED, READY_TO_RESUME and the running-state set.
		return (String) doc.getPropertyValue("ir:state");
	}

	public void setState(String value) {
		doc.setPropertyValue("ir:state", value);
	}
	
	public void setValidationCheck(String value) {
		doc.setPropertyValue("ir:validationCheck", value);
	}

	public String getValidationCheck() {
		return (String) doc.getPropertyValue("ir:validationCheck");
	}

	public Calendar getLastReconcileDate() {
		return (Calendar) doc.getPropertyValue("ir:lastReconcileDate");
	}

	public void setLastReconcileDate(Calendar date) {
		doc.setPropertyValue("ir:lastReconcileDate", date);
	}

	public Calendar  getSubmitStartTime() {
		return (Calendar) doc.getPropertyValue("ir:submitStartTime");
	}

	public void setSubmitStartTime(Calendar value) {
		doc.setPropertyValue("ir:submitStartTime", value);
	}

	public Calendar getSubmitEndTime() {
		return (Calendar) doc.getPropertyValue("ir:submitEndTime");
	}

	public void setSubmitEndTime(Calendar value) {
		doc.setPropertyValue("ir:submitEndTime", value);
	}

	// STATIC UTIL METHODS
	
	public static DocumentModel getImportReportByCsvFileName(CoreSession session, String fileName) {
		
		// Execute query
		String query = String.format(NXQL_REPORT_FIND_BY_PATH, "limuImportReport",
				"ir:sourceFileName", NXQL.escapeStringInner(fileName));
		// The limit of 1 fetches at most one report. The query has no ORDER BY, so when several
		// reports share the file name any one of them may come back.
		DocumentModelList reports = session.query(query, 1);

		// If not empty, we found a report which was based on same file name, so
		// return it.
		if (!reports.isEmpty()) {
			// The first hit is the report that was built from the same source file name.
			return reports.getFirst();
		}

		return null;
	}

	public static Boolean reportExists(CoreSession session, String fileName) {
		
		// Execute query
		String query = String.format(NXQL_REPORT_FIND_BY_PATH, "limuImportReport",
				"ir:sourceFileName", NXQL.escapeStringInner(fileName));
		// Any non-zero count means a live report already exists for this file name.
		long count = count(session, query);
		
		return count != 0L;
	}

	/**
	 * Counts error documents (from Document) related to the report
	 */
	public long getRelatedErrorsCount() {
		return getRelatedErrorsCount(this.getId());
	}

	public IterableQueryResult getRelatedErrors() {
		return getRelatedErrors(this.getId());
	}

	/**
	 * Get all error documents (from Document) related to the report
	 * @param reportId
	 */
	public IterableQueryResult getRelatedErrors(String reportId) {
		String query = String.format(NXQL_GET_RELATED_ERRORS,
				"limuImportReportError", "ire:reportId",
				reportId);
		
		// Only ids are fetched. The IterableQueryResult holds open resources until it is closed,
		// so callers close it after iterating.
		return session.queryAndFetch(query,NXQL.NXQL);
	}

	public Long getRelatedErrorsCount(String reportId) {
		String query = String.format(NXQL_GET_RELATED_ERRORS,
				"limuImportReportError", "ire:reportId",
				reportId);
		// Uses the inherited instance count directly, so unlike the category count it never
		// switches to search.
		return count(query);
	}

	public long getRelatedErrorsForCategoryCount(String category) {
		return getRelatedErrorsForCategoryCount(this.getId(),category);
	}
	
	/**
	 * The NXQL is the same either way; ImporterUtils.useSearchForReconcile decides on each call
	 * whether the search-based count or the direct repository count answers it.
	 */
	private long recount(String query) {
		boolean useSearch = ImporterUtils.useSearchForReconcile();
		if (useSearch ) {
			return countUsingSearch(session,query);
		} else {
			return count(session,query);
		}
	}

	public long getRelatedErrorsForCategoryCount(String reportId, String category) {
		// This filters the error type inside Document and adds a category match. For example,
		// report X with category C counts X's errors whose ire:errorCategory is 'C'.
		String query = String.format("SELECT ecm:uuid FROM Document where ecm:primaryType='%s' AND "
				+ NOT_DELETED_VERSION_PROXY + " AND %s = '%s' AND %s = '%s'",
				"limuImportReportError",
				"ire:reportId", reportId,
				"ire:errorCategory", category);
		return recount(query);
	}

	public IterableQueryResult getImportedDocuments() {
		return getImportedDocuments(this.getId());
	}

	/**
	 * Gets successfully imported documents
	 */
	public IterableQueryResult getImportedDocuments(String reportId) {
		
		// Imported documents are recognised by the LimuImported facet, so any document type
		// carrying it matches. Results are ordered by source line number.
		String query = String.format("SELECT ecm:uuid FROM Document WHERE ecm:mixinType = '%s' AND "
				+ NOT_DELETED_VERSION_PROXY + " AND %s = '%s' ORDER BY %s",
				"LimuImported", "limuImported:reportId",
				reportId, "limuImported:lineNumber");
		
		return session.queryAndFetch(query,NXQL.NXQL);
		
	}
	
	public IterableQueryResult getSuccessfulLines() {
		// Returns only line numbers; together with getErrorLines a caller can tell which source
		// lines succeeded and which failed.
		String query = String.format("SELECT %s FROM Document WHERE ecm:mixinType = '%s' AND "
				+ NOT_DELETED_VERSION_PROXY + " AND %s = '%s'",
				"limuImported:lineNumber", "LimuImported",
				"limuImported:reportId", this.getId());
		
		return session.queryAndFetch(query,NXQL.NXQL);
	}
	
	public IterableQueryResult getErrorLines() {
		
		// Here the error type is the FROM target itself rather than a primaryType filter on
		// Document.
		String query = String.format("SELECT %s FROM %s WHERE "
				+ NOT_DELETED_VERSION_PROXY + " AND %s = '%s'",
				"ire:lineNumber", "limuImportReportError",
				"ire:reportId", this.getId());
		
		return session.queryAndFetch(query, NXQL.NXQL);
		
	}
	
	public long getImportedDocumentsCount() {
		return getImportedDocumentsCount(this.getId());
	}
	
	public long getImportedDocumentsCount(String reportId) {

		// Same filter as getImportedDocuments without the ordering, counted through recount.
		String query = String.format("SELECT ecm:uuid FROM Document WHERE ecm:mixinType = '%s' AND "
				+ NOT_DELETED_VERSION_PROXY + " AND %s = '%s'",
				"LimuImported", "limuImported:reportId", reportId);
		return recount(query);
	}

	public List<String> getNotes() {
		// The notes are a multi-valued string property, read back as a String array.
		String[] notesArray = (String[]) doc.getPropertyValue("ir:notes");
		List<String> notes;
		
		if (notesArray == null) {
			notes = new ArrayList<String>(1);
		} else {
			// The array is copied into a new ArrayList, so the returned list can be changed
			// without touching the document; addNote is what stores a note.
			notes = new ArrayList<String>(Arrays.asList(notesArray));
		}

		return notes;
	}

	public void addNote(String note) {
		String[] notesArray = (String[]) doc.getPropertyValue("ir:notes");
		List<String> notes;
		
		if (notesArray == null) {
			notes = new ArrayList<String>(1);
		} else {
			notes = new ArrayList<String>(Arrays.asList(notesArray));
		}
		
		// Duplicates are skipped and the property is left alone: notes ["a"] plus "a" stay ["a"],
		// while plus "b" they become ["a","b"], in memory until saved.
		if (!notes.contains(note)) {
			notes.add(note);
			doc.setPropertyValue("ir:notes",
					(Serializable) notes);		
		}

	}

	public void resetNotes() {
		// After this, getNotes returns an empty list.
		doc.setPropertyValue("ir:notes", null);
	}
	
	public boolean isFailed() {
		String state = getState();
		// The literal is the receiver, so a null state gives false, and the match ignores case,
		// like the other single-state checks.
		return "FAILED".equalsIgnoreCase(state);
	}
	
	public boolean isCancelled() {
		String state = getState();
		return "CANCELLED".equalsIgnoreCase(state);
	}
	
	public boolean isRollbackCompleted() {
		String state = getState();
		return "ROLLBACK_COMPLETED".equalsIgnoreCase(state);
	}
	
	public boolean isCompleted() {
		String state = getState();
		return "COMPLETED".equalsIgnoreCase(state);
	}
	
	public boolean isReadyToResume() {
		String state = getState();
		return "READY_TO_RESUME".equalsIgnoreCase(state);
	}
	
	public boolean isActive() {
		String state = getState();
		// Unlike the single-state checks, this is a collection membership test against
		// ImporterConstants.IMPORT_RUNNING_STATES rather than a case-insensitive comparison.
		return ImporterConstants.IMPORT_RUNNING_STATES.contains(state);
	}
	
	public boolean isPending() {
		String state = getState();
		return "PENDING".equalsIgnoreCase(state);
	}
	
	public boolean isRunning() {
		String state = getState();
		return "RUNNING".equalsIgnoreCase(state);
	}
	
	public boolean isActiveOrPending() {
		// True for pending reports and for any state in the running-state set.
		return isActive() || isPending();
	}
	
	/**
	 * Counts come from the validator instead of zeroes. Notes and retry count are left as they
	 * were, unlike the two other overloads.
	 */
	public void resetImportStatsAndSave(String state, LineNumberValidator validator) {
		this.setValidationCheck(null);
		this.setFailureMessage(null);

		this.setTotalSubmitted(validator.getTotalSubmitted());
		this.setTotalSuccessful(validator.getActualDocCount());
		this.setTotalMissing(validator.getTotalMissing());

		this.setTotalErrors(0L);
		this.setParsingErrorsCount(0L);
		this.setCreationErrorsCount(0L);
		// Throughput is set again further down, and that later null is the value saved.
		this.setParsingThroughput(0L);		

		this.setValidationCheck(null);
		this.setSubmitStartTime(null);
		this.setSubmitEndTime(null);
		this.setParsingThroughput(null);
		this.setParsingTime(null);
		this.setFinalized(false);
		this.setState(state);

		// This is the only point where these changes are persisted.
		this.save();		
		
	}
	
	/**
	 * Full reset: counters zeroed, notes, failure message and retry count cleared, timings nulled
	 * and finalized set to false, then saved with the given state.
	 */
	public void resetImportStatsAndSave(String state, String validationCheck) {
		
		this.setValidationCheck(null);
		this.resetNotes();
		this.setFailureMessage(null);

		this.setTotalSubmitted(0L);
		this.setTotalSuccessful(0L);
		this.setTotalMissing(0L);

		this.setTotalErrors(0L);
		this.setParsingErrorsCount(0L);
		this.setCreationErrorsCount(0L);
		this.setParsingThroughput(0L);		

		// The check is cleared first and then set here, so the value passed in is the one saved.
		this.setValidationCheck(validationCheck);
		this.setSubmitStartTime(null);
		this.setSubmitEndTime(null);
		this.setParsingThroughput(null);
		this.setParsingTime(null);
		this.setFinalized(false);
		this.setState(state);
		this.setRetryCount(0L);

		this.save();		
		
	}

	/**
	 * Same full reset as the overload above, with the validation check left null.
	 */
	public void resetImportStatsAndSave(String state) {
		
		this.setValidationCheck(null);
		this.resetNotes();
		this.setFailureMessage(null);
		
		this.setTotalSubmitted(0L);
		this.setTotalSuccessful(0L);
		this.setTotalMissing(0L);
		
		this.setTotalErrors(0L);
		this.setParsingErrorsCount(0L);
		this.setCreationErrorsCount(0L);
		this.setParsingThroughput(0L);		
		
		this.setValidationCheck(null);
		this.setSubmitStartTime(null);
		this.setSubmitEndTime(null);
		this.setParsingThroughput(null);
		this.setParsingTime(null);
		this.setFinalized(false);
		this.setState(state);
		this.setRetryCount(0L);

		this.save();		
		
	}
	
	/**
	 * Selects imported documents and error documents of the given reports together. The list must
	 * be non-empty, because List.getFirst throws NoSuchElementException on an empty list.
	 */
	public static String bulkDeleteQueryForDocsAndErrors(List<String> ids) {
		String query;
		if(ids.size() > 1) {
			String reportIDs = ImporterUtils.quote(ids);
			// %3$s reuses the third argument, so the same quoted id list fills both IN clauses;
			// ids [a, b] test ire:reportId and limuImported:reportId against both.
			query = String.format("SELECT * FROM Document WHERE (ecm:mixinType='LimuImported' OR ecm:primaryType='limuImportReportError') AND "
					+ NOT_DELETED_VERSION_PROXY + " AND (%s IN (%3$s) OR %s IN (%3$s))",
					"ire:reportId",  "limuImported:reportId", reportIDs);
		}
		else {
			// A single id uses equality on either reference property instead of IN lists.
			query = String.format("SELECT * FROM Document WHERE (ecm:mixinType='LimuImported' OR ecm:primaryType='limuImportReportError') AND "
					+ NOT_DELETED_VERSION_PROXY + " AND (%s = '" + ids.getFirst() + "' OR %s = '" + ids.getFirst() + "' )",
					"ire:reportId",  "limuImported:reportId");
		}
		return query;
	}
	
	/**
	 * Like bulkDeleteQueryForDocsAndErrors but limited to error documents, with the same non-empty
	 * requirement on ids.
	 */
	public static String bulkDeleteQueryForErrors(List<String> ids) {
		String query;
		if(ids.size() > 1) {
			String reportIDs = ImporterUtils.quote(ids);
			query = "SELECT * FROM Document WHERE ecm:primaryType='" + "limuImportReportError" + "' AND "
					+ NOT_DELETED_VERSION_PROXY + " AND " + "ire:reportId"
					+ " IN (" + reportIDs + ")";
		}
		else {
			query = "SELECT * FROM Document WHERE ecm:primaryType='" + "limuImportReportError" + "' AND "
					+ NOT_DELETED_VERSION_PROXY + " AND " + "ire:reportId"
					+ " = '" + ids.getFirst() + "'";
		}
		return query;
	}
	
	/**
	 * Built once at class load from IMPORT_RUNNING_STATES. It is the base that
	 * countNonStaleActiveImports extends with a time filter.
	 */
	public final static String NXQL_ACTIVE_IMPORTS_COUNT = "SELECT * FROM Document WHERE "
			+ "ecm:primaryType = '" + "limuImportReport" + "' AND "
			+ "ir:state IN (" + ImporterUtils.quote(ImporterConstants.IMPORT_RUNNING_STATES) + ") AND "
			+ NOT_DELETED_VERSION_PROXY;
	protected final static String NXQL_PENDING_IMPORTS = "SELECT * FROM Document WHERE "
			+ "ecm:primaryType = '" + "limuImportReport" + "' AND "
			+ "ir:state = '" + "PENDING" + "' AND "
			+ NOT_DELETED_VERSION_PROXY + " ORDER BY dc:created ASC";
	
	public static DocumentModelList getPendingImports(CoreSession session, int limit) {
		// The limit caps how many pending reports come back, oldest first.
		return session.query(NXQL_PENDING_IMPORTS, limit);
	}

	public static Long countNonStaleActiveImports(CoreSession session, int staleTimeout) {
		
		StringBuilder query = new StringBuilder(NXQL_ACTIVE_IMPORTS_COUNT);
		Calendar c = Calendar.getInstance();
		// The cutoff is now minus staleTimeout minutes; a timeout of 30 at 10:00 gives 09:30, so
		// reports whose submit ended at or after 09:30 still count.
		c.add(Calendar.MINUTE, -staleTimeout);
		// an import is non-stale if it has no submit end time yet or ended within the timeout
		query.append(" AND (").append("ir:submitEndTime").append(" IS NULL OR ")
		.append("ir:submitEndTime").append(" >= TIMESTAMP '")
		.append(DateUtils.formatNxqlDate(c)).append("'")
		.append(")");
		
		return count(session, query.toString());		
	}
	
	public static DocumentModelList getStaleImports(CoreSession session, int staleTimeout) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, -staleTimeout);
		// Only RUNNING reports whose submit end time is strictly before the cutoff match, using
		// the same cutoff as countNonStaleActiveImports.
		String query = "SELECT * FROM Document WHERE "
				+ "ecm:primaryType = '" + "limuImportReport" + "' AND "
				+ "ir:state = '" + "RUNNING" + "' AND "
				+ NOT_DELETED_VERSION_PROXY + " AND "
				+ "ir:submitEndTime" + " < TIMESTAMP '"
				+ DateUtils.formatNxqlDate(c) + "'";	
		
		return session.query(query);		
	}
	
	public static String queryImportsDueToReconcile() {
		// Returns only the query text. Ascending ir:totalSuccessful puts reports with the fewest
		// successes first.
		return "SELECT * FROM Document WHERE "
				+ "ecm:primaryType = '" + "limuImportReport" + "' AND "
				+ NOT_DELETED_VERSION_PROXY + " AND "
				+ "ir:state IN (" + ImporterUtils.quote(ImporterConstants.IMPORT_RUNNING_STATES) + ") "
				+ "order by ir:totalSuccessful";
	}

	public static String getDocType() {
		return "limuImportReport";
	}

	public static LimuImportReportAdapter newDoc(CoreSession session, String path, String name) {
		String docType = getDocType();
		log.debug("Creating new {} {}/{}", docType, path, name);
		// createDocumentModel builds an unsaved model, and getAdapter then goes through the
		// registered adapter factory.
		DocumentModel doc = session.createDocumentModel(path, name, docType);
		return doc.getAdapter(LimuImportReportAdapter.class);
	}
	
	public long getTotalProcessed() {
		// Successes plus errors, e.g. 90 + 12 = 102; an unset total counts as 0.
		return CoreUtils.nullCheck(getTotalSuccessful(), 0L) + CoreUtils.nullCheck(getTotalErrors(), 0L);
	}
	
	/**
	 * Returns true if the total of successful + errors is greater than total_lines
	 */
	public boolean hasDuplicates() {
		// With 100 total lines, 102 processed gives true; 100 or fewer gives false.
		return getTotalProcessed() > getTotalLines();
	}
	
}
