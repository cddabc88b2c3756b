/*
 * Reads importer settings from a snapshot of the Nuxeo framework properties, falling back to
 * built-in defaults when a key is absent. The snapshot is taken when the class loads and is
 * refreshed only by reloadProperties, so later edits stay invisible until that call. Only the
 * reporting batch size is read from system settings instead. Repository paths are built from the
 * domain and report folder names, with the errors and snapshots folders as children of the main
 * report folder.
 */
package com.melvodor.nuxeo.importer.utils;

import com.melvodor.nuxeo.importer.ImporterConstants;
import com.melvodor.nuxeo.utils.NuxeoUtils;
import com.melvodor.nuxeo.vocab.SystemSettingsVocab;

import java.util.Properties;

import org.nuxeo.runtime.api.Framework;

public class StreamImporterConfig {
    
    private static Properties properties = Framework.getProperties();
    
    public static void reloadProperties() {
        properties = Framework.getProperties();
    }
    
    
    public static String getMainImportFolderPath() {
        // With no overrides this gives "/default-domain" joined with "ImportReportFolder".
        String defaultParentPath = "/" + getDomainName();
        String parentPath = StreamImporterConfig.getProperty("nuxeo.stream.import.batch.reportPath", defaultParentPath);
        return NuxeoUtils.nuxeoPath(parentPath, getReportFolderName()).toString();
    }

    public static String getReportFolderName() {
        return getProperty("nuxeo.stream.import.report.folder.name", "ImportReportFolder");
    }


    public static String getImporterKvStoreName() {
        return getProperty("nuxeo.stream.import.kv.name", "streamImporter");
    }

    public static String getImportDocNamePrefix() {
        return getProperty("nuxeo.stream.import.file.name.prefix", "ImportReport_");
    }
    
    public static int getRollbackMaxWaitMin() {
        return getProperty("nuxeo.stream.import.rollback.wait.max.min", ImporterConstants.NUXEO_CONFIG_DEFAULT_ROLLBACK_MAX_WAIT_MIN);
    }
    
    public static String getReportErrorsPath() {
        String reportPath = getMainImportFolderPath();
        return NuxeoUtils.nuxeoPath(reportPath, "Errors").toString();
    }
    
    public static String getDomainName() {
        return getProperty("nuxeo.stream.import.domain.name", "default-domain"); 
    }

    public static String getSnapshotsPath() {
        String reportPath = getMainImportFolderPath();
        return NuxeoUtils.nuxeoPath(reportPath, "Snapshots").toString();
    }

    /**
     * A trailing slash is added when missing, so "imports" becomes "imports/".
     */
    public static String getBaseAwsCsvPath() {
        String prefix = getProperty("nuxeo.stream.import.path.root", "csvimport/");
        if(!prefix.endsWith("/")) {

            prefix = prefix + "/";
        }
        return prefix;
    }

    public static Integer getPartitionCount() {
        return getProperty("nuxeo.stream.import.default.partitions",
                ImporterConstants.NUXEO_CONFIG_DEFAULT_STREAM_IMPORT_PARTITIONS.intValue());
    }
    
    public static Integer getParsingBatchSize() {
        return getProperty("nuxeo.stream.import.parsing.batch", ImporterConstants.NUXEO_CONFIG_DEFAULT_PARSING_BATCH_SIZE);
    }

    public static Integer getReportingBatchSize() {
        // Read from system settings on every call, not from the properties snapshot.
        SystemSettingsVocab systemSettingsVocab = new SystemSettingsVocab();
        return systemSettingsVocab.getIntegerPropertyValue("nuxeo.stream.import.reporting.batch", ImporterConstants.VOCAB_CONFIG_DEFAULT_REPORTING_BATCH_SIZE);
    }

    public static long getReconcileIntervalSec() {
        return getProperty("nuxeo.stream.reconcile.period.sec", ImporterConstants.NUXEO_CONFIG_DEFAULT_RECONCILE_INTERVAL_SEC);
    }

    public static long getPendingImportScheduleIntervalSec() {
        return getProperty("nuxeo.stream.import.period.sec", ImporterConstants.NUXEO_CONFIG_DEFAULT_IMPORT_INTERVAL_SEC);
    }

    public static long getSnapshotCaptureScheduleIntervalSec() {
        // The configured period is cut by a fifth and rounded, so the default 3600 gives 2880.
        return Math.round(getProperty("nuxeo.stream.snapshot.period.sec", ImporterConstants.NUXEO_CONFIG_DEFAULT_SNAPSHOT_INTERVAL_SEC)  * 0.8);
    }

    public static long getEmailCaptureScheduleIntervalSec() {
        // Fixed at 360 seconds; no property controls it.
        return  6 * 60;
    }

    public static long getScanBucketIntervalSec() {
        return getProperty("nuxeo.stream.scan.period.sec", ImporterConstants.NUXEO_CONFIG_DEFAULT_SCAN_INTERVAL_SEC);
    }

    public static String getStreamImporterUser() {
        return getProperty("nuxeo.stream.import.user", "Administrator");
    }

    public static String getLifeCyclePolicy() {
        return getProperty("nuxeo.stream.import.lifecycle.policy", "default");
    }

    public static String getStreamImporterQueueName() {
        return getProperty("nuxeo.stream.import.stream.name", "LimuDocumentWriterLog");
    }

    public static String getStreamImporterComputationName() {
        return getProperty("nuxeo.stream.import.computation.name", "LimuDocumentWriterComputation");
    }



    /**
     * An empty string value is returned as it is, unlike in the int variant.
     */
    private static String getProperty(String key, String defaultValue) {
        String v = properties.getProperty(key);
        if (v == null) {
            return defaultValue;
        }
        return v;
    }

    private static int getProperty(String key, int defaultValue) {
        String v = properties.getProperty(key);
        if (v == null) {
            return defaultValue;
        }
        // Surrounding spaces are ignored and a blank value falls back to the default; any other
        // non-integer text throws NumberFormatException.
        v = v.trim();
        return v.isEmpty() ? defaultValue : Integer.parseInt(v);
    }
}
