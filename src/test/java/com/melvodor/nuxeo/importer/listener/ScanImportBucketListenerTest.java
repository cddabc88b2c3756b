/*
 * Drives the bucket-scan listener once disabled and once enabled against the configured S3 bucket.
 * The test uploads one CSV under csvimport/ and sets the scan watermark to that object's
 * last-modified time. It also ensures the report folder exists and points the import path property
 * at the workspaces root. A disabled tick must create no report for the file. An enabled tick must
 * register a PENDING report whose source path is "S3/" plus the key, and record SUCCESS with no
 * error in the status singleton. The finally block undoes the setting, property, tick key, object
 * and report so a rerun finds nothing left over.
 */
package com.melvodor.nuxeo.importer.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melvodor.nuxeo.HostTestBase;
import com.melvodor.nuxeo.importer.adapter.LimuImportStatusAdapter;
import com.melvodor.nuxeo.importer.automation.ScanImportBucketOperation;
import com.melvodor.nuxeo.importer.automation.util.ClusterTickGuard;
import com.melvodor.nuxeo.importer.s3.LimuS3ClientProvider;
import com.melvodor.nuxeo.importer.utils.ImporterUtils;
import com.melvodor.nuxeo.importer.utils.StreamImporterConfig;
import com.melvodor.nuxeo.utils.NuxeoUtils;
import com.melvodor.nuxeo.vocab.SystemSettingsVocab;

import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.runtime.api.Framework;
import org.nuxeo.runtime.kv.KeyValueService;
import org.nuxeo.runtime.kv.KeyValueStore;

import software.amazon.awssdk.core.sync.RequestBody;

/** The bucket scan on schedule: event csvImportBucketScanTick -> ScanImportBucketListener. */
class ScanImportBucketListenerTest extends HostTestBase {

    /**
     * Setting read by the listener; set to false and then true, and cleared in finally.
     */
    static final String ENABLED = "nuxeo.stream.import.bucket.scan.enabled";

    /**
     * Set directly on the Framework properties for this test and removed in finally.
     */
    static final String PATH_PROP = "nuxeo.stream.limu.import.path";

    @Test
    void tickScansBucketWhenEnabled() throws Exception {
        String bucket = Framework.getProperty("nuxeo.s3storage.bucket");
        String key = "csvimport/SIBL_tick.csv";
        var s3 = LimuS3ClientProvider.get();
        s3.putObject(b -> b.bucket(bucket).key(key), RequestBody.fromString("type,name,dc:title\nFile,sibl1,T1\n"));
        // The time is read back from S3 rather than the local clock, so the watermark matches the
        // object's stored timestamp exactly.
        Instant lastModified = s3.headObject(b -> b.bucket(bucket).key(key)).lastModified();
        KeyValueStore kv = Framework.getService(KeyValueService.class).getKeyValueStore("default");
        // only this class's object is new to the scan
        kv.put(ScanImportBucketOperation.KV_WATERMARK_KEY, String.valueOf(lastModified.toEpochMilli()));
        // the listener keeps its status in the report folder, which the first registration creates
        ImporterUtils.ensureFolder(session, StreamImporterConfig.getMainImportFolderPath(), "limuImportReportFolder",
                StreamImporterConfig.getReportFolderName());
        SystemSettingsVocab settings = new SystemSettingsVocab();
        // The workspaces root already exists, so the path this property names is valid during the
        // test.
        Framework.getProperties().setProperty(PATH_PROP, "/default-domain/workspaces");
        try {
            settings.set(ENABLED, "false");
            NuxeoUtils.fireEvent("csvImportBucketScanTick");
            assertNull(report(), "a disabled listener must not scan");

            settings.set(ENABLED, "true");
            NuxeoUtils.fireEvent("csvImportBucketScanTick");
            DocumentModel report = report();
            assertEquals("PENDING", report.getPropertyValue("ir:state"));
            // The source path carries the "S3/" prefix and the full key, while report() matches
            // only on the file name.
            assertEquals("S3/csvimport/SIBL_tick.csv", report.getPropertyValue("ir:sourceFilePath"));
            var status = LimuImportStatusAdapter.getSingletonAdapter(session);
            assertEquals("SUCCESS", status.getScanImportBucketListenerStatus());
            assertNull(status.getScanImportBucketListenerError());
        } finally {
            settings.set(ENABLED, null);
            Framework.getProperties().remove(PATH_PROP);
            ClusterTickGuard.clear(ScanImportBucketListener.KV_TICK_KEY);
            s3.deleteObject(b -> b.bucket(bucket).key(key));
            // Looked up again because the try block's report is out of scope here and may never
            // have been created if an earlier assertion failed.
            DocumentModel report = report();
            if (report != null) {
                session.removeDocument(report.getRef());
            }
        }
    }

    static DocumentModel report() {
        // Matches on the file name only and takes the first hit, or null when none exists.
        var docs = session.query("SELECT * FROM limuImportReport WHERE ir:sourceFileName = 'SIBL_tick.csv'");
        return docs.isEmpty() ? null : docs.get(0);
    }
}
