/*
 * Each tick starts the StreamImporter.ReconcileAll automation operation with async set to true
 * under a system session. It records on the status adapter the tick time and then either success
 * or a brief error. The operation's return value is cast to a String command id and only logged.
 * SUCCESS therefore means the call returned without error.
 */
package com.melvodor.nuxeo.importer.listener;

import com.google.common.collect.ImmutableMap;
import com.melvodor.nuxeo.CoreUtils;
import com.melvodor.nuxeo.importer.adapter.LimuImportStatusAdapter;
import com.melvodor.nuxeo.importer.object.enums.ListenerStatus;
import com.melvodor.nuxeo.importer.utils.ImporterUtils;
import com.melvodor.nuxeo.importer.utils.StreamImporterConfig;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import lombok.extern.log4j.Log4j2;

import org.nuxeo.ecm.automation.AutomationService;
import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.core.event.Event;
import org.nuxeo.runtime.api.Framework;

@Log4j2
public class ReconcileCsvImportListener extends BasicListener {

    public static final String EVENT_ID = "reconcileImportEvent";
    public static final String KV_TICK_KEY = "csvimport.reconcile.lastSubmitMs";
    /**
     * Three hours, passed to the guard as runLockMs; the configured reconcile interval, in
     * seconds, becomes postRunLockMs.
     */
    private static final long runIntervalMs = TimeUnit.HOURS.toMillis(3);
    private static final long rerunIntervalMs = TimeUnit.SECONDS.toMillis(StreamImporterConfig.getReconcileIntervalSec());

    public ReconcileCsvImportListener() {
        super("nuxeo.stream.import.auto.reconcile.enabled", KV_TICK_KEY, runIntervalMs, rerunIntervalMs);
    }

    public void handleEvent(Event event, LimuImportStatusAdapter statusAdapter) {
        try{
            statusAdapter.setReconcileListenerLastUpdate(Calendar.getInstance());
            String commandId = runAsync();
            log.debug("Send reconciled commandId {}", commandId);

            statusAdapter.setReconcileListenerStatus(ListenerStatus.SUCCESS.toString());
            statusAdapter.setReconcileListenerError(null);

        } catch (Throwable e) {
            statusAdapter.setReconcileListenerStatus(ListenerStatus.FAILURE.toString());
            statusAdapter.setReconcileListenerError(ImporterUtils.toBriefString(e));

            log.error("Reconcile listener tick failed; will retry on next schedule", e);

        }

    }

    @SneakyThrows
    private String runAsync() {

        AutomationService automationService = Framework.getService(AutomationService.class);
        ImmutableMap<String, Boolean> params = ImmutableMap.of("async", true);

        // The context wraps a system session and is closed as soon as the operation call returns.
        try (OperationContext ctx = new OperationContext(CoreUtils.getSystemSession())) {
            return (String) automationService.run(ctx, "StreamImporter.ReconcileAll", params);
        }

    }


}
