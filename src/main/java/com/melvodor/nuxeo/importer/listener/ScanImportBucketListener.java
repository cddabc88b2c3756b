/*
 * Periodically runs the StreamImporter.ScanImportBucket automation operation and records the time,
 * outcome and brief error of each attempt on a LimuImportStatusAdapter. The base class receives an
 * enable property, a tick key and two intervals at construction. handleEvent is the overridden
 * per-event entry point and receives the status adapter. Each tick runs the operation under a
 * system session inside a transaction. Any failure is logged and stored rather than propagated, so
 * the next scheduled tick simply tries again.
 */
package com.melvodor.nuxeo.importer.listener;

import com.melvodor.nuxeo.CoreConstants;
import com.melvodor.nuxeo.importer.adapter.LimuImportStatusAdapter;
import com.melvodor.nuxeo.importer.object.enums.ListenerStatus;
import com.melvodor.nuxeo.importer.utils.ImporterUtils;
import com.melvodor.nuxeo.importer.utils.StreamImporterConfig;

import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import lombok.extern.log4j.Log4j2;

import org.nuxeo.ecm.automation.AutomationService;
import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.event.Event;
import org.nuxeo.runtime.api.Framework;
import org.nuxeo.runtime.transaction.TransactionHelper;

/**
 * Scheduled listener that runs the {@code StreamImporter.ScanImportBucket} operation and records the outcome
 * on the import status.
 */
@Log4j2
public class ScanImportBucketListener extends BasicListener {

    /** Key under which {@link BasicListener} tracks the last submission time. */
    public static final String KV_TICK_KEY = "csvimport.scan.lastSubmitMs";

    /** See {@link StreamImporterConfig#getScanBucketIntervalSec()}. */
    private static final long rerunIntervalMs = 1000L * StreamImporterConfig.getScanBucketIntervalSec();

    /**
     * Passed to the base class as the run interval: 48 hours, which is 172,800,000 ms. The rerun
     * interval above is the configured number of seconds times 1000.
     */
    private static final long runIntervalMs = TimeUnit.HOURS.toMillis(48);

    public ScanImportBucketListener() {
        super("nuxeo.stream.import.bucket.scan.enabled", KV_TICK_KEY, runIntervalMs, rerunIntervalMs);
    }

    @Override
    protected void handleEvent(Event event, LimuImportStatusAdapter statusAdapter) {
        // Written before the scan starts, so it marks the attempt even when the scan then fails.
        statusAdapter.setScanImportBucketListenerLastUpdate(Calendar.getInstance());
        try {
            // Run the scan in its own transaction
            TransactionHelper.runInTransaction(this::runScan);
            statusAdapter.setScanImportBucketListenerStatus(ListenerStatus.SUCCESS.toString());
            // Clearing the error on success keeps a stale message from an earlier failed tick from
            // lingering.
            statusAdapter.setScanImportBucketListenerError(null);
        } catch (Throwable e) {
            // Throwable is caught because runScan is @SneakyThrows, so checked exceptions from the
            // automation call arrive here undeclared. Errors are caught too, so none of these
            // leave handleEvent.
            log.error("Bucket scan tick failed; will retry on next schedule.", e);
            statusAdapter.setScanImportBucketListenerStatus(ListenerStatus.FAILURE.toString());
            statusAdapter.setScanImportBucketListenerError(ImporterUtils.toBriefString(e));
        }
    }

    /** Runs the scan via automation with a system session. */
    @SneakyThrows
    private void runScan() {
        CoreSession session = CoreInstance.getCoreSessionSystem(CoreConstants.DEFAULT_REPO_NAME);
        AutomationService automation = Framework.getService(AutomationService.class);
        // The OperationContext is closed by try-with-resources whether the operation returns or
        // throws. The operation receives an empty parameter map.
        try (OperationContext opCtx = new OperationContext(session)) {
            automation.run(opCtx, "StreamImporter.ScanImportBucket", new HashMap<>());
        }
    }
}
