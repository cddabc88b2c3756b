/*
 * Registers a CSV file for import by creating or resetting an import report document. run assigns
 * a run id and ensures the report, errors and snapshots folders exist. Under a cluster lock keyed by
 * the CSV file name, it finds or builds the report keyed by that name, then either resets an
 * already-known report (rolling it back first when forced) or validates the destination and stores
 * the CSV with its line count and state. Any failure after the report is found or built marks it
 * FAILED and returns it instead of throwing; failing to get the lock throws. reportFolder must
 * be filled by ensureReportFolders before buildNewImportDoc reads it.
 */
package com.melvodor.nuxeo.importer.automation;

import com.melvodor.nuxeo.CoreUtils;
import com.melvodor.nuxeo.importer.ImporterConstants;
import com.melvodor.nuxeo.importer.adapter.LimuImportReportAdapter;
import com.melvodor.nuxeo.importer.automation.loader.ResourceLoader;
import com.melvodor.nuxeo.importer.automation.loader.ResourceLoaderFactory;
import com.melvodor.nuxeo.importer.automation.util.ClusterTickGuard;
import com.melvodor.nuxeo.importer.utils.CsvBlobValidator;
import com.melvodor.nuxeo.importer.utils.ImporterUtils;
import com.melvodor.nuxeo.importer.utils.StreamImporterConfig;
import com.melvodor.nuxeo.utils.BlobZipUtils;
import com.melvodor.nuxeo.utils.NuxeoUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.nuxeo.ecm.automation.AutomationService;
import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.automation.OperationException;
import org.nuxeo.ecm.automation.core.Constants;
import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.Blobs;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.NuxeoException;
import org.nuxeo.ecm.core.api.PathRef;

@Operation(
        id = CreatePendingImportOperation.ID,
        category = Constants.CAT_SERVICES,
        label = "Reads a CSV File and create a pending report",
        description = ""
)
@Log4j2
public class CreatePendingImportOperation {

    public static final String ID = "StreamImporter.CreatePendingImportOperation";

    public static final String CSV_FILE_PATH = "csvFilePath";
    public static final String PARENT_PATH = "parentPath";
    public static final String FORCE_REPROCESS = "forceReprocess";
    public static final String ZIP_PARAM = "zip";

    @Context
    protected OperationContext ctx;

    @Context
    protected CoreSession session;

    @Param(name = CSV_FILE_PATH, required = false)
    protected String csvFilePath;

    @Param(name = PARENT_PATH, required = false)
    protected String parentPath;

    @Param(name = ZIP_PARAM, required = false)
    protected Boolean zip = Boolean.FALSE;

    @Param(name = FORCE_REPROCESS, required = false)
    protected Boolean forceReprocess = Boolean.FALSE;

    /**
     * Filled by ensureReportFolders during run and read by buildNewImportDoc when a new report
     * document is created.
     */
    private String reportFolder;
    /**
     * Generated once when the class loads, so run ids from different JVMs get different prefixes.
     */
    private static final String serverId = UUID.randomUUID().toString().substring(0, 8);
    /**
     * Shared by all instances in the JVM; combined with serverId it gives ids of the form
     * "<serverId>-7" for the seventh run since load.
     */
    private static final AtomicLong operationRunCounter = new AtomicLong();
    private String operationRunId;

    private static final String UT8 = StandardCharsets.UTF_8.name();
    /**
     * Read once when the class loads; later configuration changes do not affect the names of new
     * report documents.
     */
    private static final String DOC_NAME_PREFIX = StreamImporterConfig.getImportDocNamePrefix();

    @Context
    protected AutomationService automationService;

    /**
     * How long ClusterTickGuard holds the lock, in milliseconds.
     */
    protected static final long LOCK_TIME = TimeUnit.MINUTES.toMillis(10); // 10min.

    @OperationMethod
    public DocumentModel run() throws Exception {
        // Assigned before anything else, so every log line and the new report document carry the
        // same id.
        operationRunId = serverId + '-' + operationRunCounter.incrementAndGet();
        NuxeoUtils.checkAccess(ctx);
        log.debug("operationRunId={}, csvFilePath={}, parentPath={}, zip={}", operationRunId, csvFilePath, parentPath, zip);

        // ensure report folders
        ImporterUtils.newTx(this::ensureReportFolders);

        // lock key for this report, per report name: two runs on the same report serialize while reports on
        // other docs stay concurrent.
        String lockKey = lockKey(FilenameUtils.getName(csvFilePath));
        LimuImportReportAdapter reportDocAdapter = null;
        // Try-with-resources releases the guard on every exit. Failures before the report exists
        // (the guard, a lock held by another run) are rethrown below; later ones turn the report
        // FAILED.
        try (ClusterTickGuard lock = new ClusterTickGuard(lockKey, LOCK_TIME)) {
            if (lock.exclusiveLockFailed()) {
                throw new NuxeoException("Can not obtain lock on key [" + lockKey + "] locked until [" + lock.getLockUntilStr() + "]");
            }

            // create / update the import report document, under the lock so that two runs for one
            // new file do not both create a report
            reportDocAdapter = initImportReportDoc();

            // A report found by file name takes this branch; the destination is not validated
            // again and the CSV is not reloaded.
            if (reportDocAdapter.getImportedBefore()) {

                if (forceReprocess) {
                    // Rollback must run before SetToPending. Without forceReprocess, whatever the
                    // earlier import created is kept and only the state is reset.
                    CoreUtils.callOperation("StreamImporter.RollbackImport", reportDocAdapter.getDoc());
                }

                // reset state to start over
                CoreUtils.callOperation("StreamImporter.SetToPending", reportDocAdapter.getDoc());

            } else {
                // validate that the target path exists and is a folder
                validateTargetPathExists(reportDocAdapter, parentPath);

                // locate the blob and store it on the import report
                attachBlob(reportDocAdapter);
            }

            // reload doc
            reportDocAdapter.reloadDoc();
            // Reloaded so the caller sees changes saved by the called operations or by attachBlob.
            return reportDocAdapter.getDoc();
        } catch (Throwable ex) {
            // Catches Throwable, so once the report exists even errors become a saved FAILED report
            // returned to the caller rather than a thrown exception.
            log.error("IMPORTER ERROR FOR FILE {}. operationRunId {}.", csvFilePath, operationRunId, ex);
            if (reportDocAdapter == null) {
                throw ex;
            }
            setAsFailed(reportDocAdapter, ex);
            return reportDocAdapter.getDoc();
        }

    }

    /**
     * locate the blob and store it on the import report
     */
    @SneakyThrows
    private void attachBlob(LimuImportReportAdapter importDoc) {
        // The path is checked before any loader is chosen, so an empty or too-short path never
        // opens a stream.
        String path = validateInputFilePath();

        // The stream is closed when this block exits, after the blob has been built from it.
        try (InputStream csvStream = openStream(importDoc, path)) {

            // set blob
            Blob csvBlob = Blobs.createBlob(csvStream, "text/csv", UT8);
            // Only the last path segment becomes the file name, for example "x.csv" for
            // "/in/a/x.csv".
            csvBlob.setFilename(FilenameUtils.getName(csvFilePath));

            // store the blob, zipped if requested
            if (zip) {
                // The zipped copy is only what gets stored; validation below still reads the
                // uncompressed csvBlob.
                importDoc.setFileContent(BlobZipUtils.zipBlob(csvBlob));
            } else {
                importDoc.setFileContent(csvBlob);
            }

            // validate the file and get back the number of lines
            CsvBlobValidator.CsvFileInfo csvFileInfo = CsvBlobValidator.validateImportBlob(csvBlob, CsvBlobValidator.WITH_RECOUNT);
            // An invalid header aborts before the line count or state is set; run's catch then
            // records the message as FAILED.
            if (!csvFileInfo.isValidHeader()) {
                throw new OperationException("Report '%s' CSV file does not have valid headers. %s.".formatted(importDoc.getSourceFileName(), csvFileInfo.getErrorMessage()));
            }

            importDoc.setTotalLines(csvFileInfo.getLinesCount());
            // A file with no data lines has nothing to import, so it is finalized as COMPLETED
            // right away instead of waiting as PENDING.
            if (!importDoc.hasLines()) {
                importDoc.setState("COMPLETED");
                importDoc.setFinalized(true);
            } else {
                importDoc.setState("PENDING");
            }

            log.info("Set {} total lines to {}, state {}", csvFilePath, csvFileInfo.getLinesCount(), importDoc.getState());
            // Saved only on success; on failure, setAsFailed does the save, which also persists
            // flags set earlier such as parentExists.
            importDoc.save();
        }
    }

    /**
     * Finalizes the report with a brief form of the exception as the failure message, then saves,
     * so the failure is persisted even though run returns normally.
     */
    private void setAsFailed(LimuImportReportAdapter importDoc, Throwable ex) {
        importDoc.setState("FAILED");
        importDoc.setFailureMessage(ImporterUtils.toBriefString(ex));
        importDoc.setFinalized(true);
        importDoc.save();
    }

    /**
     * The loader is chosen from the path. On any failure the report is flagged as missing its file
     * and finalized, then the error is rethrown to run's handler.
     */
    private InputStream openStream(LimuImportReportAdapter importAdapter, String path) throws Exception {
        try {
            ResourceLoader loader = ResourceLoaderFactory.getLoader(path);
            InputStream csvStream = loader.getStream(path);
            importAdapter.setFileExists(true);
            return csvStream;
        } catch (Throwable ex) {
            importAdapter.setFileExists(false);
            importAdapter.setFinalized(true);
            throw ex;
        }
    }

    protected String validateInputFilePath() throws OperationException {
        if (StringUtils.isEmpty(csvFilePath)) {
            throw new OperationException("Operation not initialized properly, specify 'csvFilePath' parameter.");
        }
        // Paths shorter than five characters are rejected, as the message says, for lacking at
        // least one folder.
        if (csvFilePath.length() < 5) {
            throw new OperationException(
                    "Operation not initialized properly, specify 'csvFilePath' parameter with at least one folder.");
        }

        return csvFilePath;
    }

    /**
     * Initialize report document with metadata
     */
    protected LimuImportReportAdapter initImportReportDoc() {

        // Lookup is by bare file name, so "/a/x.csv" and "/b/x.csv" both resolve to the same
        // report.
        String name = FilenameUtils.getName(csvFilePath);

        // validate csv was not imported before
        DocumentModel report = LimuImportReportAdapter.getImportReportByCsvFileName(session, name);
        boolean importedBefore = (report != null);
        if (importedBefore) {
            log.warn("Import '{}' was processed before", csvFilePath);
            LimuImportReportAdapter reportDocAdapter = report.getAdapter(LimuImportReportAdapter.class);
            // Only set in memory; run reads this flag to choose between the reset path and the
            // first-load path.
            reportDocAdapter.setImportedBefore(true);
            return reportDocAdapter;
        }

        return buildNewImportDoc(name);
    }

    protected LimuImportReportAdapter buildNewImportDoc(String name) {

        // The document name is the configured prefix plus the file name, created under
        // reportFolder, which must already be set.
        LimuImportReportAdapter newImportDoc = LimuImportReportAdapter.newDoc(session, reportFolder,
                DOC_NAME_PREFIX + name);
        newImportDoc.setTitle(name);
        newImportDoc.setImportedBefore(false);
        newImportDoc.setSourceFileName(name);
        newImportDoc.setSourceFilePath(csvFilePath);
        newImportDoc.setImportDestination(parentPath);
        newImportDoc.setCreateNodeId(ImporterConstants.NODE_ID);

        newImportDoc.setOperationRunId(operationRunId);

        // The report starts as LOADING; attachBlob later moves it to PENDING or COMPLETED, or
        // setAsFailed moves it to FAILED.
        newImportDoc.resetImportStatsAndSave("LOADING");

        log.info("Report doc created {} {}, state {}", newImportDoc.getId(), newImportDoc.getPath(), newImportDoc.getState());
        return newImportDoc;
    }

    /**
     * validate that the target path exists and is a folder.
     */
    private void validateTargetPathExists(LimuImportReportAdapter report, String importPath) throws OperationException {
        // A null destination is flagged on the report before throwing, so the saved FAILED report
        // shows why.
        if (importPath == null) {
            report.setParentExists(false);
            throw new OperationException("No import location provided as parameter parentPath");
        }

        DocumentModel targetFolder = getDestinationFolder(report, importPath);

        // An existing document that is not a folder is rejected, just as a missing path is.
        if (!targetFolder.isFolder()) {
            report.setParentExists(false);
            throw new OperationException("The parent location must be a folder");
        }

        // Not saved here; attachBlob's save persists it.
        report.setParentExists(true);
    }

    /**
     * Creates the report folder. Also, create error and snapshots folder, although they are used in other places,
     * to avoid multiple folder creations
     * */
    private void ensureReportFolders() {
        String mainImportFolderPath = StreamImporterConfig.getMainImportFolderPath();
        String reportErrorsPath = StreamImporterConfig.getReportErrorsPath();
        String reportSnapshotPath = StreamImporterConfig.getSnapshotsPath();

        log.debug("Set main import report folder to [{}]", mainImportFolderPath);
        log.debug("Set import errors folder to [{}]", reportErrorsPath);
        log.debug("Set import snapshot folder to [{}]", reportSnapshotPath);

        // ensure folder
        ImporterUtils.newTx(() -> {
            // Assigns the field rather than a local because the lambda sets it and
            // buildNewImportDoc reads it later.
            reportFolder = ImporterUtils.ensureFolder(session, mainImportFolderPath, "limuImportReportFolder", StreamImporterConfig.getReportFolderName()).getPathAsString();

            // create the errors and snapshots folder upfront
            ImporterUtils.ensureFolder(session, reportErrorsPath, "limuImportErrorsFolder", "Errors");
            ImporterUtils.ensureFolder(session, reportSnapshotPath, "limuImportSnapshotFolder", "Snapshots");
        });

        // Saves the session after the folder transaction.
        session.save();
    }

    /**
     * get import destination ensuring that it exists
     */
    private DocumentModel getDestinationFolder(LimuImportReportAdapter reportAdapter, String importPath) throws OperationException {
        try {
            // Any failure to fetch the document, not only a missing path, is reported as the
            // destination not existing.
            return session.getDocument(new PathRef(importPath));
        } catch (Throwable e) {
            reportAdapter.setParentExists(false);
            throw new OperationException("Import destination folder does not exist %s".formatted(importPath));
        }
    }

    /**
     * Lock key for this report: per report name (not per folder), so two runs on the same report serialize while
     * different reports run concurrently.
     */
    private static String lockKey(String sourceFileName) {
        // For example, the key is "kv_pending:x.csv" for a report whose source file is x.csv.
        return "kv_pending:" + sourceFileName;
    }

}
