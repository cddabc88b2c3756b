/*
 * Turns an import report document back into a PENDING import that the importer can pick up again.
 * run checks access and requires the document to adapt to LimuImportReportAdapter. It returns at
 * once if the report is already pending, and rejects states outside the accepted list. tryResume
 * can recount the CSV lines, then validates with LineNumberValidator. The report is then marked
 * FAILED, reconciled and confirmed COMPLETED, or (optionally after rolling back errored lines)
 * reset and saved as PENDING. An optional reason is appended as a note afterwards.
 */
package com.melvodor.nuxeo.importer.automation;

import com.google.common.collect.ImmutableMap;
import com.melvodor.nuxeo.CoreUtils;
import com.melvodor.nuxeo.importer.adapter.LimuImportReportAdapter;
import com.melvodor.nuxeo.importer.automation.util.AutomationHelper;
import com.melvodor.nuxeo.importer.utils.CsvBlobValidator;
import com.melvodor.nuxeo.importer.utils.ImporterUtils;
import com.melvodor.nuxeo.importer.validator.LineNumberValidator;
import com.melvodor.nuxeo.utils.NuxeoUtils;

import java.util.List;

import lombok.SneakyThrows;
import lombok.extern.log4j.Log4j2;

import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.automation.OperationException;
import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;

@Log4j2
@Operation(id = SetToPendingOperation.ID, category = "Services", label = "Reset a CSV import to PENDING", description = "Marks a CANCELLED,ROLLBACK_COMPLETED or FAILED import report as PENDING, "
		+ "un-finalizes it and clears the failure message so it can be picked up again."
)
public class SetToPendingOperation {

	public static final String ID = "StreamImporter.SetToPending";
	public static final String PARAM_REASON = "reason";

	//Candidate states. PENDING = noop
	private static final List<String> ACCEPTED_STATES = List.of("CANCELLED", "FAILED", "ROLLBACK_COMPLETED", "READY_TO_RESUME", "STALE", "COMPLETED");

	@Context
	protected OperationContext ctx;

	@Context
	protected CoreSession session;

	@Param(name = PARAM_REASON, required = false)
	protected String reason;

	public static final String PARAM_VALIDATE_BLOB = "validateBlob";
	@Param(name = PARAM_VALIDATE_BLOB, required = false)
	protected Boolean validateBlob = false;

	public static final String PARAM_ROLLBACK_ERRORS = "rollbackErrors";
	/**
	 * When true and errors exist, errored lines are rolled back before the reset instead of being
	 * carried into the new run.
	 */
	@Param(name = PARAM_ROLLBACK_ERRORS, required = false)
	protected Boolean rollbackErrors = false;

	@OperationMethod
	public DocumentModel run(DocumentModel reportDoc) throws OperationException {
		NuxeoUtils.checkAccess(ctx);
		// getAdapter yields null for documents that are not import reports, handled just below.
		LimuImportReportAdapter report = reportDoc.getAdapter(LimuImportReportAdapter.class);

		if (report == null) {
			throw new OperationException("Document %s (%s) is not an import report"
					.formatted(reportDoc.getPathAsString(), reportDoc.getType()));
		}

		// Idempotent - already pending
		if (report.isPending()) {
			log.debug("Report {} already pending", report.getSourceFileName());
			return reportDoc;
		}

		// An exact, case-sensitive match against the accepted state names.
		if (!ACCEPTED_STATES.contains(report.getState())) {
			throw new OperationException("Report %s is in state %s; only %s imports can be reset to PENDING"
					.formatted(report.getPath(), report.getState(), ImporterUtils.join(ACCEPTED_STATES)));
		}

		tryResume(report);
		// Reloads so the note and save below work on the state written by tryResume,
		// reconciliation or rollback.
		report.reloadDoc(); //in case it was reset

		if (reason != null) {
			// The note is saved separately from the reset so that a reason can be recorded even on
			// the reconciliation or FAILED paths.
			report.addNote(reason);
			report.save();
		}

		log.info("import report {} ({}) reset from {} to PENDING. {}", report.getId(),
				report.getSourceFileName(), report.getState(), reason == null ? "" : (". Reason " + reason));

		return report.getDoc();
	}

	@SneakyThrows
	protected void tryResume(LimuImportReportAdapter oldReport) {

		// Also runs when totalLines is 0, so a report with no recorded count gets one before
		// validation.
		if (validateBlob || oldReport.getTotalLines() == 0) {
			// Validate CSV headers only
			CsvBlobValidator.CsvFileInfo csvFileInfo = CsvBlobValidator.validateImportBlob(oldReport.getFileContent(),
					CsvBlobValidator.WITH_RECOUNT);
			if (!csvFileInfo.isValidHeader()) {
				throw new OperationException(("Report '%s' CSV file does not have valid headers. %s." ).formatted(
						oldReport.getSourceFileName(), csvFileInfo.getErrorMessage()));
			}
			// The recounted total is what LineNumberValidator checks submitted and errored lines
			// against.
			oldReport.setTotalLines(csvFileInfo.getLinesCount());
		}

		//Validates the import. If errors, it needs a FULL ROLLBACK
		LineNumberValidator validator = new LineNumberValidator();
		validator.validateImport(oldReport);
		// Validation errors mark the report FAILED, save it and return without throwing, so the
		// caller gets the document back and no reset happens.
		if (validator.hasValidationErrors()) {
			String message = "Could not set to PENDING report %s as it has validation errors. %s. It needs full ROLLBACK".formatted(oldReport.getSourceFileName(), ImporterUtils.join(validator.getValidationErrorList()));
			log.error(message);
			oldReport.setFailureMessage(ImporterUtils.join(validator.getValidationErrorList()));
			oldReport.setState("FAILED");
			oldReport.save();
			return;
		} else if (validator.isCompleted()) {
			// reconcile, then check the report really ended as COMPLETED
			AutomationHelper.reconcileImport(oldReport.getDoc());
			validateComplete(oldReport); //will stop if can't be reconciled
			return;
		} else if (rollbackErrors && validator.getUniqueErrorCount() > 0) {
			log.error("Rolling back {} errors for report {}", oldReport.getTotalErrors(), oldReport.getSourceFileName());
			CoreUtils.callOperation("StreamImporter.RollbackImport", oldReport.getDoc(), ImmutableMap.of("errorsOnly", true));
			validator.validateImport(oldReport); // expect no errors
		}

			// Retry count and the imported-before flag change only on the reset path, never on the
			// FAILED or COMPLETED paths.
			oldReport.incRetryCount();
		oldReport.setImportedBefore(true);
		//Auto clear errors and set as PENDING
		oldReport.resetImportStatsAndSave("PENDING", validator);
		log.info("Reset import '{}' with {} lines  ({} lines be already processed) to status {}", oldReport.getSourceFileName(), oldReport.getTotalLines(), oldReport.getTotalSubmitted(), "PENDING");

	}

	/**
	 * Reads a fresh copy through a system session, so the check sees the state after
	 * reconciliation whatever the caller's rights are. A state other than COMPLETED (any case)
	 * throws and aborts run.
	 */
	private static void validateComplete(LimuImportReportAdapter oldReport) throws Exception {
		CoreSession sysSession = CoreUtils.getSystemSession();
		DocumentModel checkDoc = sysSession.getDocument(oldReport.getRef());
		final LimuImportReportAdapter checkImport = checkDoc.getAdapter(LimuImportReportAdapter.class);
		if (!"COMPLETED".equalsIgnoreCase(checkImport.getState() )) {
			throw new OperationException("Report %s with %d lines (created=%d, errors=%d, submitted=%d) could not set to %s because processing finished to state %s"
					.formatted(CoreUtils.docLabel(oldReport.getDoc()),
							checkImport.getTotalLines(), checkImport.getTotalSuccessful(),
							checkImport.getTotalErrors(), checkImport.getTotalSubmitted(),
							"PENDING", checkImport.getState())
			);
		}
	}
}
