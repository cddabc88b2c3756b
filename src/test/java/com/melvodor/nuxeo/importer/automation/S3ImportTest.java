/*
 * Tests import registration from S3 paths and scanning of a bucket prefix for new CSV files. Each
 * test writes objects with the S3 client, runs an operation, then finds the resulting reports by
 * their source file name. The scan returns a JSON blob with counts such as found, created, failed
 * and skippedKnown. It keeps a watermark, the epoch millis of the newest lastModified it has seen,
 * in the "default" key-value store. Scans are kept exclusive by a lock held through
 * ClusterTickGuard. Every key and file name starts with S3T, which lets `cleanUp` remove this
 * class's objects and reports after all tests.
 */
package com.melvodor.nuxeo.importer.automation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melvodor.nuxeo.HostTestBase;
import com.melvodor.nuxeo.importer.automation.util.ClusterTickGuard;
import com.melvodor.nuxeo.importer.s3.LimuS3ClientProvider;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.runtime.api.Framework;
import org.nuxeo.runtime.kv.KeyValueService;
import org.nuxeo.runtime.kv.KeyValueStore;

import software.amazon.awssdk.core.sync.RequestBody;

/** CreatePendingImportOperation with S3/ paths (AwsLoader, StreamFromS3Bucket) and StreamImporter.ScanImportBucket. */
class S3ImportTest extends HostTestBase {

    /**
     * Bucket used for every object the tests write, read from the nuxeo.s3storage.bucket framework
     * property.
     */
    static final String BUCKET = Framework.getProperty("nuxeo.s3storage.bucket");

    static final String PARENT = "/default-domain/workspaces";

    /**
     * Key of the lock the scan takes, set and cleared directly in the exclusivity test.
     */
    static final String SCAN_LOCK = "StreamImporter.ScanImportBucket_lock";

    /**
     * Two data lines, so every report built from it should have a totalLines of 2.
     */
    static final String CSV = "type,name,dc:title\nFile,s3t1,T1\nFile,s3t2,T2\n";

    /** Puts an object into the bucket through the S3 API and returns its lastModified. */
    static Instant put(String key, byte[] content) {
        var s3 = LimuS3ClientProvider.get();
        s3.putObject(b -> b.bucket(BUCKET).key(key), RequestBody.fromBytes(content));
        // Reads back the lastModified the store assigned, which the scan tests compare with the
        // watermark.
        return s3.headObject(b -> b.bucket(BUCKET).key(key)).lastModified();
    }

    static KeyValueStore kv() {
        // The scan watermark lives in the "default" store, not in the importer store used by
        // ResetLock.
        return Framework.getService(KeyValueService.class).getKeyValueStore("default");
    }

    /**
     * Returns the first report with that source file name, or null, which lets tests assert that
     * no report was created.
     */
    static DocumentModel report(String fileName) {
        var docs = session.query("SELECT * FROM limuImportReport WHERE ir:sourceFileName = '" + fileName + "'");
        return docs.isEmpty() ? null : docs.get(0);
    }

    /**
     * The operation returns its summary as a JSON text blob, parsed here so counts can be read by
     * field name.
     */
    static JsonNode scan(Object... params) throws Exception {
        Blob blob = (Blob) run(ScanImportBucketOperation.ID, null, params);
        return new ObjectMapper().readTree(blob.getString());
    }

    /** Removes this class's S3 objects and reports so no later scan or dispatch picks them up. */
    @AfterAll
    static void cleanUp() {
        // The "csvimport/S3T" prefix covers every key this class writes. Reports are matched on a
        // name starting with "S3T", and `String.valueOf` turns a missing name into "null", which
        // never matches.
        var s3 = LimuS3ClientProvider.get();
        s3.listObjectsV2Paginator(b -> b.bucket(BUCKET).prefix("csvimport/S3T")).contents()
                .forEach(o -> s3.deleteObject(b -> b.bucket(BUCKET).key(o.key())));
        session.query("SELECT * FROM limuImportReport").stream()
                .filter(d -> String.valueOf(d.getPropertyValue("ir:sourceFileName")).startsWith("S3T"))
                .forEach(d -> session.removeDocument(d.getRef()));
    }

    @Test
    void createPendingReadsObjectFromBucket() throws Exception {
        // four lines of 4.5 MB each: more than one 16 MiB ranged read of StreamFromS3Bucket
        StringBuilder sb = new StringBuilder("type,name,dc:title\n");
        // Each line carries 4,500,000 one-byte ASCII letters, so 4 lines come to about 18,000,000
        // bytes. That exceeds the 16,777,216 bytes of one ranged read checked below.
        for (int i = 0; i < 4; i++) {
            sb.append("File,s3tbig").append(i).append(',').append(String.valueOf((char) ('a' + i)).repeat(4_500_000))
                    .append('\n');
        }
        byte[] content = sb.toString().getBytes(StandardCharsets.UTF_8);
        assertTrue(content.length > 16777216);
        put("csvimport/S3T_big.csv", content);

        // The "S3/" prefix selects the bucket as the source, and the rest of the path is the
        // object key.
        DocumentModel big = (DocumentModel) run(CreatePendingImportOperation.ID, null, "csvFilePath",
                "S3/csvimport/S3T_big.csv", "parentPath", PARENT);
        assertEquals("PENDING", big.getPropertyValue("ir:state"), (String) big.getPropertyValue("ir:failureMessage"));
        assertEquals(4L, big.getPropertyValue("ir:totalLines"));
        assertEquals(Boolean.TRUE, big.getPropertyValue("ir:fileExists"));
        // Byte-for-byte equality shows the ranged reads were joined in order, with nothing dropped
        // or repeated at the 16 MiB boundaries.
        assertArrayEquals(content, ((Blob) prop(big, "file:content")).getByteArray());

        // A missing object still yields a report, created FAILED and finalized with fileExists
        // false, and its failure message names the key.
        DocumentModel missing = (DocumentModel) run(CreatePendingImportOperation.ID, null, "csvFilePath",
                "S3/csvimport/S3T_missing.csv", "parentPath", PARENT);
        assertEquals("FAILED", missing.getPropertyValue("ir:state"));
        assertEquals(Boolean.FALSE, missing.getPropertyValue("ir:fileExists"));
        assertEquals(Boolean.TRUE, missing.getPropertyValue("ir:finalized"));
        assertTrue(((String) missing.getPropertyValue("ir:failureMessage")).contains("csvimport/S3T_missing.csv"));
    }

    @Test
    void scanRegistersNewCsvOnceAndAdvancesWatermark() throws Exception {
        String prefix = "csvimport/S3T_scan";
        put(prefix + "_a.csv", CSV.getBytes(StandardCharsets.UTF_8));
        // Gives a a strictly earlier lastModified than b, so the watermark can tell them apart.
        Thread.sleep(1100); // lastModified has second precision
        put(prefix + "_notes.txt", "not a csv".getBytes(StandardCharsets.UTF_8));
        Instant lastB = put(prefix + "_b.CSV", CSV.getBytes(StandardCharsets.UTF_8));

        // Only _a.csv and _b.CSV are counted, so the extension check ignores case and the .txt
        // object is skipped.
        JsonNode first = scan("prefix", prefix, "parentPath", PARENT);
        assertEquals(2, first.get("found").asInt(), first.toString());
        assertEquals(2, first.get("created").asInt(), first.toString());
        assertEquals(0, first.get("failed").asInt(), first.toString());
        for (String name : List.of("S3T_scan_a.csv", "S3T_scan_b.CSV")) {
            DocumentModel r = report(name);
            assertNotNull(r, name);
            assertEquals("PENDING", r.getPropertyValue("ir:state"), name);
            assertEquals("S3/csvimport/" + name, r.getPropertyValue("ir:sourceFilePath"));
            assertEquals(2L, r.getPropertyValue("ir:totalLines"));
        }
        assertNull(report("S3T_scan_notes.txt"));
        // The watermark is stored as a millisecond string at or after b's lastModified.
        long mark = Long.parseLong(kv().getString(ScanImportBucketOperation.KV_WATERMARK_KEY));
        assertTrue(mark >= lastB.toEpochMilli(), "watermark " + mark + " before " + lastB);

        JsonNode second = scan("prefix", prefix, "parentPath", PARENT);
        // b sits exactly at the watermark and is listed again, then recognized as already known.
        // a, older than the watermark, is not listed at all, so the comparison includes the
        // watermark itself.
        assertEquals(1, second.get("found").asInt(), second.toString()); // b lies at the watermark, a behind it
        assertEquals(0, second.get("created").asInt(), second.toString());
        assertEquals(1, second.get("skippedKnown").asInt(), second.toString());

        Thread.sleep(1100);
        // c is written a second later than b. The third scan therefore finds b and c, creates only
        // c and moves the watermark to c's lastModified exactly.
        Instant lastC = put(prefix + "_c.csv", CSV.getBytes(StandardCharsets.UTF_8));
        JsonNode third = scan("prefix", prefix, "parentPath", PARENT);
        assertEquals(2, third.get("found").asInt(), third.toString());
        assertEquals(1, third.get("created").asInt(), third.toString());
        assertEquals("PENDING", report("S3T_scan_c.csv").getPropertyValue("ir:state"));
        assertEquals(String.valueOf(lastC.toEpochMilli()), kv().getString(ScanImportBucketOperation.KV_WATERMARK_KEY));
    }

    @Test
    void scanRewindsWatermark() throws Exception {
        // a sub-folder of the default prefix, read from its listed key
        String prefix = "csvimport/S3T_rw/";
        // The key lies one folder below the prefix, and the report records the full key in its
        // source path.
        put(prefix + "S3T_rw_a.csv", CSV.getBytes(StandardCharsets.UTF_8));
        assertEquals(1, scan("prefix", prefix, "parentPath", PARENT).get("created").asInt());
        assertEquals("PENDING", report("S3T_rw_a.csv").getPropertyValue("ir:state"));
        assertEquals("S3/csvimport/S3T_rw/S3T_rw_a.csv", report("S3T_rw_a.csv").getPropertyValue("ir:sourceFilePath"));

        String future = "2999-01-01T00:00:00Z";
        // Resetting to a future instant stores that instant in millis, and nothing is found
        // because no object is newer.
        JsonNode ahead = scan("prefix", prefix, "parentPath", PARENT, "resetWatermarkTo", future);
        assertEquals(0, ahead.get("found").asInt(), ahead.toString());
        assertEquals(String.valueOf(Instant.parse(future).toEpochMilli()),
                kv().getString(ScanImportBucketOperation.KV_WATERMARK_KEY));

        // `fullRescan` ignores the watermark, so a is listed again and skipped as known.
        JsonNode full = scan("prefix", prefix, "parentPath", PARENT, "fullRescan", true);
        assertEquals(1, full.get("found").asInt(), full.toString());
        assertEquals(1, full.get("skippedKnown").asInt(), full.toString());

        // The watermark is pushed to the future again so that "EPOCH" has a non-zero value to
        // rewind.
        scan("prefix", prefix, "parentPath", PARENT, "resetWatermarkTo", future);
        JsonNode epoch = scan("prefix", prefix, "parentPath", PARENT, "resetWatermarkTo", "EPOCH");
        assertEquals(1, epoch.get("found").asInt(), epoch.toString());
        assertEquals(0, epoch.get("created").asInt(), epoch.toString());
        // "EPOCH" sets the watermark to 1970 before the scan runs, so watermarkBefore shows that
        // value and a is found again, though not created twice.
        assertEquals("1970-01-01T00:00:00Z", epoch.get("watermarkBefore").asText());
    }

    @Test
    void scanIsExclusiveAndChecksItsInputs() throws Exception {
        String prefix = "csvimport/S3T_guard";
        try {
            // The lock value is an expiry 600,000 ms (10 minutes) ahead, which stands for a live
            // run elsewhere.
            ClusterTickGuard.set(SCAN_LOCK, String.valueOf(System.currentTimeMillis() + 600_000));
            Blob busy = (Blob) run(ScanImportBucketOperation.ID, null, "prefix", prefix, "parentPath", PARENT);
            // A busy scan returns a text message instead of throwing, and leaves the other run's
            // lock in place.
            assertTrue(busy.getString().contains("Another process is running"), busy.getString());
            assertNotNull(ClusterTickGuard.get(SCAN_LOCK), "a refused run must keep the other run's lock");

            // `clearLock` drops the foreign lock and runs. No objects exist under this prefix, so
            // nothing is found.
            JsonNode cleared = scan("prefix", prefix, "parentPath", PARENT, "clearLock", true);
            assertEquals(0, cleared.get("found").asInt(), cleared.toString());
            assertNull(ClusterTickGuard.get(SCAN_LOCK), "the lock is released after the run");
        } finally {
            ClusterTickGuard.clear(SCAN_LOCK);
        }
        // no parentPath param and no nuxeo.stream.limu.import.path property
        assertThrows(Exception.class, () -> scan("prefix", prefix));
        assertNull(ClusterTickGuard.get(SCAN_LOCK), "the lock is released after a failure");
        // The scan run as user1 must throw.
        assertThrows(Exception.class, () -> runAs("user1", ScanImportBucketOperation.ID, null, "prefix", prefix,
                "parentPath", PARENT));
    }
}
