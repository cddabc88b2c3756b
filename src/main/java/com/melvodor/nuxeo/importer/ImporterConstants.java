/*
 * Shared constants for the stream CSV importer: configuration keys paired with their defaults,
 * document type and folder names, CSV marker strings, date formats, event and action names, import
 * state names, and runtime lookups of the node id, importer user and default repository. All
 * fields are implicitly public static final and are read directly by callers. Fields initialize in
 * textual order the first time a non-constant field is read, and that step calls into the Nuxeo
 * runtime, so the runtime must be up by then.
 */
package com.melvodor.nuxeo.importer;

import com.melvodor.nuxeo.importer.utils.ImporterUtils;
import com.melvodor.nuxeo.importer.utils.StreamImporterConfig;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.List;
import java.util.TimeZone;

import org.nuxeo.ecm.core.api.repository.RepositoryManager;
import org.nuxeo.runtime.api.Framework;
import org.nuxeo.runtime.cluster.ClusterService;

public interface ImporterConstants {

    /**
     * Requires ClusterService to be registered when the interface initializes; the lookup happens
     * once and the value stays fixed for the JVM.
     */
    String NODE_ID = Framework.getService(ClusterService.class).getNodeId();

    /**
     * Resolved once through StreamImporterConfig when the interface initializes, and fixed
     * afterwards.
     */
    String STREAM_IMPORTER_USER = StreamImporterConfig.getStreamImporterUser();
    String ADMIN_USER = "Administrator";
    /**
     * Name of the repository the runtime reports as default, looked up once.
     */
    String REPO_NAME = Framework.getService(RepositoryManager.class).getDefaultRepositoryName();



    /*
     * - The constants below (prefixed with NUXEO_CONFIG) are the keys and possible defaults
     *   for each key's value.
     */
    String NUXEO_CONFIG_REPORT_FOLDER_PATH = "nuxeo.stream.import.batch.reportPath";
    String NUXEO_CONFIG_IMPORT_USER = "nuxeo.stream.import.user";
    String NUXEO_CONFIG_IMPORT_LIFECYCLE_POLICY = "nuxeo.stream.import.lifecycle.policy";

    String NUXEO_CONFIG_S3_BUCKET = "nuxeo.s3storage.bucket";
    String NUXEO_CONFIG_S3_ENDPOINT = "nuxeo.s3storage.endpoint";
    String NUXEO_CONFIG_S3_REGION = "nuxeo.s3storage.region";
    String NUXEO_CONFIG_S3_AWS_ID = "nuxeo.s3storage.awsid";
    String NUXEO_CONFIG_S3_SECRET = "nuxeo.s3storage.awssecret";
    String NUXEO_CONFIG_S3_AWS_TOKEN = "nuxeo.s3storage.awstoken";
    String NUXEO_CONFIG_S3_AUTH_TYPE = "nuxeo.s3storage.authtype";
    String NUXEO_CONFIG_S3_AUTH_TYPE_DEFAULT = "default";
    String NUXEO_CONFIG_S3_PROFILE = "nuxeo.s3storage.awsprofile";
    /**
     * Interval keys are in seconds and pair with the NUXEO_CONFIG_DEFAULT_*_INTERVAL_SEC values
     * below, for example 30 for reconcile and 3600 for snapshots.
     */
    String NUXEO_CONFIG_RECONCILE_INTERVAL_SEC = "nuxeo.stream.reconcile.period.sec";
    String NUXEO_CONFIG_SCAN_INTERVAL_SEC = "nuxeo.stream.scan.period.sec";
    String NUXEO_CONFIG_IMPORT_INTERVAL_SEC = "nuxeo.stream.import.period.sec";
    String NUXEO_CONFIG_SNAPSHOT_INTERVAL_SEC = "nuxeo.stream.snapshot.period.sec";
    String NUXEO_CONFIG_S3_IMPORT_DESTINATION = "nuxeo.stream.limu.import.path";
    String NUXEO_CONFIG_STREAM_IMPORT_DEFAULT_PARTITIONS = "nuxeo.stream.import.default.partitions";
    String NUXEO_CONFIG_STREAM_IMPORT_PARSING_BATCH = "nuxeo.stream.import.parsing.batch";
    String NUXEO_CONFIG_IMPORT_COMPUTATION_NAME = "nuxeo.stream.import.computation.name";
    String NUXEO_CONFIG_IMPORT_QUEUE_NAME = "nuxeo.stream.import.stream.name";
    String NUXEO_CONFIG_IMPORTER_KV_STORE_NAME = "nuxeo.stream.import.kv.name";
    String NUXEO_CONFIG_ROLLBACK_MAX_WAIT = "nuxeo.stream.import.rollback.wait.max.min";
    String NUXEO_CONFIG_SI_REPORT_NAME_PREFIX = "nuxeo.stream.import.file.name.prefix";
    String NUXEO_CONFIG_REPORT_FOLDER_NAME = "nuxeo.stream.import.report.folder.name";
    String NUXEO_CONFIG_DOMAIN_NAME = "nuxeo.stream.import.domain.name";
    String NUXEO_CONFIG_STREAM_IMPORT_CSV_FOLDER = "nuxeo.stream.import.path.root";

    int NUXEO_CONFIG_DEFAULT_PARSING_BATCH_SIZE = 1000;
    int NUXEO_CONFIG_DEFAULT_RECONCILE_INTERVAL_SEC = 30;
    int NUXEO_CONFIG_DEFAULT_SCAN_INTERVAL_SEC = 120;
    int NUXEO_CONFIG_DEFAULT_IMPORT_INTERVAL_SEC = 30;
    int NUXEO_CONFIG_DEFAULT_SNAPSHOT_INTERVAL_SEC = 3600;
    int NUXEO_CONFIG_DEFAULT_ROLLBACK_MAX_WAIT_MIN = 10;
    Integer NUXEO_CONFIG_DEFAULT_STREAM_IMPORT_PARTITIONS = 12;
    /**
     * Refers to ADMIN_USER, declared earlier, so the value is "Administrator".
     */
    String NUXEO_CONFIG_DEFAULT_IMPORT_USER = ADMIN_USER;
    String NUXEO_CONFIG_DEFAULT_S3_CSV_FOLDER_PATH = "csvimport/";
    String NUXEO_CONFIG_DEFAULT_IMPORT_QUEUE_NAME = "LimuDocumentWriterLog"; // Log name
    String NUXEO_CONFIG_DEFAULT_LIFECYCLE_POLICY = "default";
    String NUXEO_CONFIG_DEFAULT_SI_KV_STORE_NAME = "streamImporter"; // name of a KV store
    String NUXEO_CONFIG_DEFAULT_COMPUTATION_NAME = "LimuDocumentWriterComputation";
    String NUXEO_CONFIG_DEFAULT_REPORT_FILE_NAME_PREFIX = "ImportReport_";
    String NUXEO_CONFIG_DEFAULT_REPORT_FOLDER_NAME = "ImportReportFolder";
    String NUXEO_CONFIG_DEFAULT_DOMAIN_NAME = "default-domain";

    String REPORT_FOLDER_TYPE = "limuImportReportFolder";
    String REPORT_TYPE_NAME = "limuImportReport";
    String REPORT_ERROR_FOLDER_TYPE = "limuImportErrorsFolder";
    String REPORT_ERROR_FOLDER_NAME = "Errors";
    String REPORT_SNAPSHOTS_FOLDER_TYPE = "limuImportSnapshotFolder";
    String REPORT_SNAPSHOTS_FOLDER_NAME = "Snapshots";
    String BATCH_IMPORTER_FACET = "LimuImported";
    String TYPE_ANONYMOUS_SUFFIX = "#anonymousType";
    String S3_ROOT_PATH = "S3";
    /**
     * These markers and MULTI_VALUE_DELIMITER contain $ and | characters, which regular
     * expressions treat specially; split or replaceAll on them needs Pattern.quote, while plain
     * equals or contains works as written.
     */
    String NULL_CSV_CONSTANT = "$$$NULL$$$";
    String IGNORE_CSV_CONSTANT = "$$$IGNORE$$$";
    String MULTI_VALUE_DELIMITER = "|||";
    char COMMA = ',';
    char SINGLE_QUOTE = '\'';
    String COMMA_QUOTE = ",'";
    String COMMA_STR = ",";
    char LINE_BREAK = '\n';
    char UNDERSCORE = '_';
    /**
     * TimeZone.getTimeZone falls back to GMT for IDs it doesn't recognize; both IDs used here are
     * standard.
     */
    TimeZone TZ_UTC = TimeZone.getTimeZone("UTC");

    /**
     * America/New_York follows daylight saving rules, so its offset from UTC changes during the
     * year.
     */
    TimeZone TZ_EST = TimeZone.getTimeZone("America/New_York");
    /**
     * XXX prints the offset as +hh:mm, or Z when it is zero; the MILLIS variant adds three
     * fractional-second digits.
     */
    String ISO_DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ssXXX";
    String ISO_DATE_PATTERN = "yyyy-MM-dd";
    String ISO_DATE_TIME_MILLIS_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    String DATE_TIME_SECONDS_PATTERN = "yyyy/MM/dd HH:mm:ss";

    /**
     * DateTimeFormatter instances are immutable, so one shared instance serves every caller.
     */
    DateTimeFormatter DATE_TIME_FORMATTER_ISO = DateTimeFormatter.ofPattern(ISO_DATE_TIME_PATTERN);
    DateTimeFormatter DATE_TIME_FORMATTER_ISO_MILLIS = DateTimeFormatter.ofPattern(ISO_DATE_TIME_MILLIS_PATTERN);
    /**
     * Minute precision with slashes, unlike DATE_TIME_FORMATTER_SECONDS, which adds seconds.
     */
    DateTimeFormatter DATE_TIME_FORMATTER_DT = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm");
    DateTimeFormatter DATE_TIME_FORMATTER_SECONDS = DateTimeFormatter.ofPattern(DATE_TIME_SECONDS_PATTERN);
    DateTimeFormatter DATE_TIME_FORMATTER_DATE_ONLY = DateTimeFormatter.ofPattern(ISO_DATE_PATTERN);
    /**
     * Parses an ISO local date-time, with optional fractional seconds, followed by an optional
     * offset, so text with or without +hh:mm or Z is accepted; when formatting, the offset is
     * printed only if the value carries one.
     */
    DateTimeFormatter DATE_TIME_FORMATTER_CSV_2_NXQL = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            .optionalStart()
            .appendOffsetId()
            .optionalEnd()
            .toFormatter();

    String ERROR_CATEGORY_CSV_PARSING = "CSV_PARSING";
    String ERROR_CATEGORY_CREATION = "CREATION";

    /**
     * Property xpaths; the file:content/... entries address subfields of the main blob stored at
     * FILE_CONTENT, which DcAdapter reads and writes.
     */
    String ECM_UUID = "ecm:uuid";
    String DC_TITLE = "dc:title";
    String DC_CREATED = "dc:created";
    String FILE_CONTENT_LENGTH = "file:content/length";
    String FILE_CONTENT_DIGEST = "file:content/digest";
    String FILE_CONTENT_NAME = "file:content/name";
    String FILE_CONTENT_ENCODING = "file:content/encoding";
    String FILE_CONTENT_MIME_TYPE = "file:content/mime-type";

    String FILE_CONTENT = "file:content";

    String FILE_FILES = "files:files";

    String ANNOTATIONS = "Annotations";

    String EVENT_SCAN_IMPORT_IMPORT_BUCKET = "csvImportBucketScanTick";
    String EVENT_CHECK_PENDING_IMPORTS = "checkPendingCsvImports";
    String EVENT_CAPTURE_IMPORT_STAT_SNAPSHOT = "captureImportStatSnapshotEvent";

    String EVENT_RECONCILE_IMPORT = "reconcileImportEvent";
    /**
     * NXQL condition that keeps only live documents: no versions, no proxies, nothing in the
     * trash; it carries no WHERE or AND, so callers join it themselves.
     */
    String REG_DOCS = "ecm:isVersion=0 and ecm:isProxy=0 and ecm:isTrashed=0";

    String ACTION_RECONCILE_IMPORT = "reconcileCsvImportAction";

    /**
     * Plain strings; spelling must match exactly wherever states are compared, since nothing here
     * restricts values to this set.
     */
    String IMPORT_STATE_LOADING = "LOADING";
    String IMPORT_STATE_RUNNING = "RUNNING";
    String IMPORT_STATE_STALE = "STALE";
    String IMPORT_STATE_PENDING = "PENDING";
    String IMPORT_STATE_COMPLETED = "COMPLETED";
    String IMPORT_STATE_ROLLBACK_COMPLETED = "ROLLBACK_COMPLETED";
    String IMPORT_STATE_READY_TO_RESUME = "READY_TO_RESUME";
    String IMPORT_STATE_CANCELLED = "CANCELLED";
    String IMPORT_STATE_ROLLBACK = "ROLLBACK";
    String IMPORT_STATE_ROLLBACK_ERRORS = "ROLLBACK_ERRORS";
    String IMPORT_STATE_FAILED = "FAILED";
    /**
     * Immutable list from List.of; LOADING, PENDING and STALE are not in it, only RUNNING and the
     * two rollback states.
     */
    List<String> IMPORT_RUNNING_STATES = List.of(IMPORT_STATE_RUNNING, IMPORT_STATE_ROLLBACK, IMPORT_STATE_ROLLBACK_ERRORS);

    String VOCAB_CONFIG_AUTO_IMPORT_ENABLED = "nuxeo.stream.import.auto.import.enabled";
    String VOCAB_CONFIG_AUTO_RECONCILE_ENABLED = "nuxeo.stream.import.auto.reconcile.enabled";
    String VOCAB_CONFIG_RUNNING_MAX = "nuxeo.stream.import.running.max";
    String VOCAB_CONFIG_BUCKET_SCAN_ENABLED = "nuxeo.stream.import.bucket.scan.enabled";
    String VOCAB_CONFIG_IMPORT_SNAPSHOTS_ENABLED = "nuxeo.stream.import.snapshots.enabled";
    String VOCAB_CONFIG_REPORTING_BATCH = "nuxeo.stream.import.reporting.batch";
    String VOCAB_CONFIG_STALE_TIMEOUT = "nuxeo.stream.import.stale.timeout.min";
    String VOCAB_CONFIG_STALE_CHECK_ENABLED = "nuxeo.stream.import.stale.check.enabled";
    String VOCAB_CONFIG_AUTO_IMPORT_RETRY_COUNT = "nuxeo.stream.import.retry.count";
    String VOCAB_CONFIG_APPENDER_TYPE = "nuxeo.stream.import.appender.type";
    String VOCAB_CONFIG_IMPORTER_TIMEZONE = "nuxeo.stream.import.timezone";
    String VOCAB_CONFIG_IMPORT_ZIP_ENABLED = "nuxeo.stream.import.zip.enabled";
    String VOCAB_CONFIG_STREAM_IMPORT_NOTIFY_RECIPIENTS = "nuxeo.stream.import.notify.recipients";
    String VOCAB_CONFIG_STREAM_IMPORT_NOTIFY_ENABLED = "nuxeo.stream.import.notify.enabled";
    String VOCAB_CONFIG_CALC_BY_SEARCH = "nuxeo.stream.import.snapshots.use.search";
    String VOCAB_CONFIG_RECONCILE_BY_SEARCH = "nuxeo.stream.import.reconcile.use.search";

    int VOCAB_CONFIG_DEFAULT_STALE_RUNNING_MINUTES = 60;
    boolean VOCAB_CONFIG_DEFAULT_STALE_CHECK_ENABLED = false;
    int VOCAB_CONFIG_DEFAULT_AUTO_IMPORT_RETRY_COUNT = 3;
    int VOCAB_CONFIG_DEFAULT_RUNNING_MAX = 3;
    int VOCAB_CONFIG_DEFAULT_REPORTING_BATCH_SIZE = 2500;
    /**
     * Same text as VOCAB_CONFIG_VALUE_APPENDER_TYPE_DIRECT but written as its own literal, so
     * changing that value leaves this default unchanged.
     */
    String VOCAB_CONFIG_DEFAULT_APPENDER_TYPE = "direct";
    Boolean VOCAB_CONFIG_DEFAULT_ZIP_ENABLED = false;
    /**
     * Null, so code reading this default must handle having no timezone.
     */
    String VOCAB_CONFIG_DEFAULT_TIMEZONE = null;
    Boolean VOCAB_CONFIG_DEFAULT_CALC_BY_SEARCH = true;
    Boolean VOCAB_CONFIG_DEFAULT_RECONCILE_BY_SEARCH = true;

    /**
     * Email Fields
     */
    String NOTIFY_GROUP = "nuxeoStreamImporterNotify";
    /**
     * Built during interface initialization from NOTIFY_GROUP and STREAM_IMPORTER_USER, both
     * already set because they appear earlier; declared above them, it would see
     * STREAM_IMPORTER_USER as null.
     */
    String VOCAB_CONFIG_DEFAULT_STREAM_IMPORT_NOTIFY_RECIPIENTS = ImporterUtils.join(NOTIFY_GROUP, ImporterConstants.STREAM_IMPORTER_USER);

    String VOCAB_CONFIG_VALUE_APPENDER_TYPE_DIRECT = "direct";
    String VOCAB_CONFIG_VALUE_APPENDER_TYPE_BATCH = "batch";
    String VOCAB_CONFIG_VALUE_APPENDER_TYPE_QUEUE = "queue";
    String VOCAB_CONFIG_VALUE_APPENDER_TYPE_DRY_RUN = "dryrun";
    String VOCAB_CONFIG_VALUE_APPENDER_TYPE_SOLO = "solo";

}
