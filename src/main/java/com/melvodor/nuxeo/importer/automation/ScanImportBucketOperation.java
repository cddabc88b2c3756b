/*
 * Lists CSV objects under a prefix in an S3 bucket whose lastModified is at or after a stored
 * watermark. For each one whose file name has no import report yet, it runs
 * StreamImporter.CreatePendingImportOperation to create a pending import. run holds a cluster-wide
 * exclusive guard for the whole scan and fills bucket, parentPath and zip from configuration when
 * they are not given. It can reset the watermark, then lists the objects, sorts them by
 * lastModified ascending and hands them to process. process commits one transaction per object,
 * persists the advanced watermark in the "default" key-value store as epoch millis, and returns a
 * JSON summary.
 */
package com.melvodor.nuxeo.importer.automation;

import com.melvodor.nuxeo.importer.ImporterConstants;
import com.melvodor.nuxeo.importer.adapter.LimuImportReportAdapter;
import com.melvodor.nuxeo.importer.automation.util.ClusterTickGuard;
import com.melvodor.nuxeo.importer.s3.LimuS3ClientProvider;
import com.melvodor.nuxeo.importer.s3.S3KeyUtils;
import com.melvodor.nuxeo.importer.utils.ImporterUtils;
import com.melvodor.nuxeo.importer.utils.StreamImporterConfig;
import com.melvodor.nuxeo.utils.NuxeoUtils;
import com.melvodor.nuxeo.vocab.SystemSettingsVocab;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.nuxeo.ecm.automation.AutomationService;
import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.automation.OperationException;
import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.Blobs;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.impl.blob.StringBlob;
import org.nuxeo.runtime.api.Framework;
import org.nuxeo.runtime.kv.KeyValueService;
import org.nuxeo.runtime.kv.KeyValueStore;
import org.nuxeo.runtime.transaction.TransactionHelper;

import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * Scan S3 bucket used to import files and create pending imports that will be picked up by the stream
 */
@Log4j2
@Operation(id = ScanImportBucketOperation.ID, category = "Services", label = "Scan S3 import bucket and create pending imports", description = "")
public class ScanImportBucketOperation {

    /**
     * Automation id under which this operation is registered and called.
     */
    public static final String ID = "StreamImporter.ScanImportBucket";

    /** KV key holding the high-water mark of already-evaluated objects (epoch millis). */
    public static final String KV_WATERMARK_KEY = "csvimport.scan.watermarkMs";

    /**
     * Compared against the lower-cased key, so ".CSV" or ".Csv" keys match as well.
     */
    private static final String CSV_EXT = ".csv";

    @Context
    public OperationContext ctx;

    @Context
    public CoreSession session;

    @Param(name = "bucket", required = false, description = "Storage bucket to pick up CSV files. By default the same as nuxeo.s3storage.bucket")
    public String bucket;

    @Param(name = "prefix", required = false, description = "Path to csv files in storage bucket. Default is /csvimport.\nOverwrite if using another custom path in storage bucket to upload CSV files.")
    public String prefix = StreamImporterConfig.getBaseAwsCsvPath();

    @Param(name = "parentPath", required = false, description = "Destination folder to import documents.\nMight be later overwritten by stream importer custom logic.")
    public String parentPath;

    @Param(name = "clearLock", required = false, description = "Set true to clear exclusive lock left by previous run.\nWill trigger parallel scan and possible duplicate imports if two processes run in parallel.")
    public boolean clearLock;

    @Param(name = "fullRescan", required = false, description = "Ignore the watermark and evaluate every object under the prefix (duplicates still skipped).")
    protected Boolean fullRescan = Boolean.FALSE;

    @Param(name = "zip", required = false, description = "zip imported CSV files before storing")
    protected Boolean zip = null; //null AS default

    @Param(name = "resetWatermarkTo", required = false, description = """
            Reset the stored watermark before scanning.
            Empty/absent = no reset. "epoch" = clear completely (next scans evaluate everything),
            ISO-8601 instant (e.g. "2026-07-06T00:00:00Z") = rewind to that point.
            """)
    protected String resetWatermarkTo;

    /** One evaluated S3 object. */
    public record ScanCandidate(String key, Instant lastModified, long size) {
    }

    /**
     * One fixed guard name, so every node and every call contends for the same lock; it is also
     * echoed in the summary JSON.
     */
    private static final String lockKey = "StreamImporter.ScanImportBucket_lock";

    @OperationMethod
    public Blob run()  throws Exception
    {
        // Access is checked before anything else, including the lock clearing below.
        NuxeoUtils.checkAccess(ctx);
        var kvs = Framework.getService(KeyValueService.class).getKeyValueStore("default");
        if (clearLock) {
            // Clearing happens before the guard is acquired, so this run can take over a lock left
            // behind by a crashed or still-running process.
            ClusterTickGuard.clear(lockKey);
        }
        // try-with-resources releases the guard on every exit: the early "already running" return,
        // a normal return or an exception.
        try (var clusterLock = new ClusterTickGuard(lockKey)) {
            // Returns a text blob instead of throwing, so a concurrent call is reported to the
            // caller rather than surfacing as an error.
            if (clusterLock.exclusiveLockFailed()) { // another process is running
                log.warn("Scan Bucket Operation is exclusive. Another process is running. Watermark [{}], {}={}",
                        readWatermark(kvs), lockKey, clusterLock.getLockUntilStr());
                return new StringBlob("Scan Bucket Operation is exclusive. Another process is running. Watermark [%s], %s=%s"
                        .formatted(readWatermark(kvs), lockKey, clusterLock.getLockUntilStr()));
            }
            if (StringUtils.isEmpty(bucket)) {
                // The fallbacks overwrite the instance fields, so process, the logs and the
                // summary all see the resolved values.
                bucket = Framework.getProperty("nuxeo.s3storage.bucket"); //default bucket
            }
            if (StringUtils.isEmpty(parentPath)) {
                parentPath = Framework.getProperty("nuxeo.stream.limu.import.path"); //default path
            }
            // Checked only after the fallbacks, so the operation fails only when neither the
            // parameter nor the nuxeo.conf property supplies a value.
            if (StringUtils.isEmpty(bucket) || StringUtils.isEmpty(parentPath)) {
                throw new OperationException("Import bucket [%s] and parentPath [%s] must be provided as params or nuxeo.conf properties"
                        .formatted(bucket, parentPath));
            }
            // Resolved once per run; the same value is passed to every pending import this scan
            // creates.
            if (zip == null) {
                SystemSettingsVocab systemSettingsVocab = new SystemSettingsVocab();
                zip = systemSettingsVocab.getBooleanPropertyValue("nuxeo.stream.import.zip.enabled"
                        , ImporterConstants.VOCAB_CONFIG_DEFAULT_ZIP_ENABLED);
            }

            log.debug("bucket=[{}] parentPath=[{}] fullRescan=[{}] resetWatermarkTo=[{}] zip=[{}]",
                    bucket, parentPath, fullRescan, resetWatermarkTo, zip);

            // The reset is stored before the watermark is read below, so a rewind already applies
            // to this scan. With fullRescan this scan starts from EPOCH anyway, but the reset
            // value is still persisted.
            if (StringUtils.isNotEmpty(resetWatermarkTo)) {
                resetWatermark(kvs);
            }

            //Only fullRescan should evaluate every file, default and faster rescan is from watermark
            Instant watermark = Boolean.TRUE.equals(fullRescan) ? Instant.EPOCH : readWatermark(kvs);
            // Used only in the log line that follows.
            String location = S3KeyUtils.join(bucket, prefix);
            List<ScanCandidate> candidates = listNewCsvFiles(watermark);
            log.info("Scan of s3://{} found {} csv file(s) with lastModified >= {}",
                    location, candidates.size(), watermark);
            //we process files oldest to newest. Better to update watermark a bit past after import rather than process every file again and again at each scan

            //Watermark is only advanced to the last modified
            // instant of a contiguous prefix of successfully handled objects,
            // so a failure can never make a not-yet-inspected file fall
            // permanently behind a persisted watermark.
            candidates.sort(Comparator.comparing(ScanCandidate::lastModified));
            // process has already stored the new watermark; its JSON text is wrapped as a JSON
            // blob for the automation caller.
            return Blobs.createJSONBlob(process(candidates, watermark, kvs));
        }
    }

    /**
     * Create a pending import unless a report already exists for that file.
     * Detection is by file name.
     * @param candidates instants ascending
     */
    protected String process(Collection<ScanCandidate> candidates, Instant watermark,
                           KeyValueStore kvs) {
        int created = 0;
        int skipped = 0;
        int failed = 0;
        Throwable firstError = null;
        // Starts at the watermark this scan listed from; only an object handled before any failure
        // can move it forward.
        Instant advanceTo = watermark;
        boolean failureSeen = false;
        for (var c : candidates) {
            // Duplicate detection uses the bare file name, so the same name under two sub-paths of
            // the prefix counts as one file.
            String csvFileName = FilenameUtils.getName(c.key()); //file name without the path
            try {
                // A known file is counted as skipped but still counts as handled, so it can
                // advance the watermark.
                if (LimuImportReportAdapter.reportExists(session, csvFileName)) {
                    // TODO decide if the report was left in a retryable state
                    // (FAILED/CANCELLED/READY_TO_RESUME ...) and create a pending one in that case ?
                    skipped++;
                } else {
                    // The path is the listed key under the S3 root, so a custom prefix or a
                    // sub-folder is kept.
                    String csvFilePath = S3KeyUtils.join(ImporterConstants.S3_ROOT_PATH, c.key());
                    createPendingReport(csvFilePath);
                    created++;
                    log.info("Created pending import '{}' for s3://{}/{} ({} bytes, lastModified {}, zip {})",
                            csvFileName, bucket, c.key(), c.size(), c.lastModified(), zip);
                }
                //for both paths (created or skipped) file has been handled
                if (!failureSeen && c.lastModified().isAfter(advanceTo)) {
                        advanceTo = c.lastModified(); // contiguous prefix only
                }
            } catch (Throwable e) {
                failed++;
                failureSeen = true; // freeze the watermark at the first failure
                if (firstError == null) {
                    firstError = e;
                }
                //will be retried but may never exceed watermark
                log.error("Failed to create pending import for s3://{}/{}", bucket, c.key(), e);
            } finally {
                // Runs after every object, success or failure, so each pending import commits on
                // its own and one failure does not undo earlier objects. A new transaction is
                // opened for the next object and for the store write after the loop.
                TransactionHelper.commitOrRollbackTransaction();
                TransactionHelper.startTransaction();
            }
        }

        // Compared with this scan's starting point, which is EPOCH in a full rescan. A full rescan
        // therefore stores the lastModified of its last contiguously handled object even when the
        // old stored value was later.
        if (advanceTo.isAfter(watermark)) {
            kvs.put(KV_WATERMARK_KEY, String.valueOf(advanceTo.toEpochMilli()));
        }
        // Hand-formatted JSON. firstError is either the bare literal null or a quoted brief string
        // from ImporterUtils.toBriefString.
        String summary = """
                {"bucket":"%s","prefix":"%s","found":%d,"created":%d,"skippedKnown":%d,"failed":%d,"watermark":"%s","watermarkBefore":"%s","watermarkAfter":"%s","firstError":%s,
                "lock":"%s"
                }""".formatted(bucket, prefix, candidates.size(), created, skipped, failed, KV_WATERMARK_KEY, watermark, advanceTo,
                firstError == null ? "null" : "\"" + ImporterUtils.toBriefString(firstError) + "\"",
                lockKey);

        // Logged at info only when something was created, so idle periodic scans stay at debug
        // level.
        if (created > 0) {
            log.info("Bucket scan complete: {}", summary);
        } else {
            log.debug("Bucket scan complete: {}", summary);
        }

        return summary;
    }

    protected void resetWatermark(KeyValueStore kv) {
        // "epoch" is matched case-insensitively. Any other value must be an ISO-8601 instant, or
        // Instant.parse throws and the run ends before listing, with the guard still released.
        Instant target = "epoch".equalsIgnoreCase(resetWatermarkTo)
                ? Instant.EPOCH
                : Instant.parse(resetWatermarkTo); // parses ISO-8601, e.g. 2026-07-06T00:00:00Z
        // The previous value is read only for the audit log line.
        String previous = kv.getString(KV_WATERMARK_KEY);
        kv.put(KV_WATERMARK_KEY, String.valueOf(target.toEpochMilli()));
        // Logged at warn with the caller's principal, because rewinding makes later scans
        // re-evaluate older objects.
        log.warn("Scan watermark RESET by {}: {} -> {}", ctx.getPrincipal().getName(),
                previous == null ? "unset" : Instant.ofEpochMilli(Long.parseLong(previous)),
                target);
    }

    /**
     * @return candidate CSV objects under the configured prefix, not older than the watermark.
     * Full S3 key names — the prefix included.
     */
    protected List<ScanCandidate> listNewCsvFiles(Instant watermark) {
        List<ScanCandidate> result = new ArrayList<>();
        log.debug("Scanning bucket {} for prefix {}", bucket, prefix);
        ListObjectsV2Request request = ListObjectsV2Request.builder()
                .bucket(bucket).prefix(prefix).build();
        // The paginator's contents() walks every result page, issuing further list requests as it
        // goes, so prefixes with more than one page of keys are fully covered.
        for (S3Object obj : LimuS3ClientProvider.get().listObjectsV2Paginator(request).contents()) {
            String key = obj.key();
            if (!key.toLowerCase(Locale.ROOT).endsWith(CSV_EXT)) {
                continue;
            }
            // '>=' so an object written at exactly the watermark
            // instant is never missed; a knowingly re-listed object is
            // skipped by the duplicate check instead.
            if (!obj.lastModified().isBefore(watermark)) {
                // TODO check size aswell as name and not create a 2nd pending report.
                result.add(new ScanCandidate(key, obj.lastModified(), obj.size()));
            }
        }
        // Returned in S3 listing order, which is key order; run re-sorts by lastModified before
        // processing.
        return result;
    }

    /**
     * @param csvFilePath relative CSV file path, including prefix (e.g. csvimport/a.csv)
     */
    protected void createPendingReport(String csvFilePath) throws OperationException {
        AutomationService automationService = Framework.getService(AutomationService.class);
        Map<String, Object> params = new HashMap<>();
        params.put("csvFilePath", csvFilePath);
        params.put("parentPath", parentPath);
        // Always false here; recognising already-reported files is done earlier by the name check
        // in process.
        params.put("forceReprocess", Boolean.FALSE);
        params.put("zip", zip);

        // The sub-context shares this operation's session and is closed once the nested operation
        // returns.
        try (OperationContext subCtx = new OperationContext(session)) {
            automationService.run(subCtx, "StreamImporter.CreatePendingImportOperation", params);
        } catch (OperationException e) {
            throw e;
        } catch (Exception e) {
            throw new OperationException("CreatePendingImport failed for " + csvFilePath, e);
        }
    }

    protected Instant readWatermark(KeyValueStore kv) {
        // A stored value that is not a number makes Long.parseLong throw, which fails both the
        // scan and the "already running" message.
        String raw = kv.getString(KV_WATERMARK_KEY);
        // No watermark yet = never scanned before, so evaluate everything
        // once; subsequent scans only see newer objects.
        return raw == null ? Instant.EPOCH : Instant.ofEpochMilli(Long.parseLong(raw));
    }

}
