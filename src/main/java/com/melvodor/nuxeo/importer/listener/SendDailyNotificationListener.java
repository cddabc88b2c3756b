/*
 * Periodically asks the StreamImporter.SendStatisticsNotification automation operation to send the
 * importer statistics as an EMAIL notification. It then writes the attempt time, outcome and brief
 * error to the status adapter. The base class is given an enable property, a tick key, a 45-minute
 * run interval and a configured rerun interval.
 */
package com.melvodor.nuxeo.importer.listener;

import com.google.common.collect.ImmutableMap;
import com.melvodor.nuxeo.CoreUtils;
import com.melvodor.nuxeo.importer.adapter.LimuImportStatusAdapter;
import com.melvodor.nuxeo.importer.object.enums.ListenerStatus;
import com.melvodor.nuxeo.importer.object.enums.NotificationType;
import com.melvodor.nuxeo.importer.utils.ImporterUtils;
import com.melvodor.nuxeo.importer.utils.StreamImporterConfig;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import lombok.extern.log4j.Log4j2;

import org.nuxeo.ecm.core.api.NuxeoException;
import org.nuxeo.ecm.core.event.Event;

/** Scheduled listener that sends the stream importer statistics notification by e-mail. */
@Log4j2
public class SendDailyNotificationListener extends BasicListener {

    /** Key under which {@link BasicListener} tracks the last submission time. */
    public static final String KV_TICK_KEY = "csvimport.notify.lastSubmitMs";

    /**
     * 45 minutes is 2,700,000 ms. The rerun interval below is the configured seconds times 1000.
     */
    private static final long runIntervalMs = TimeUnit.MINUTES.toMillis(45);
    
    /** See {@link StreamImporterConfig#getSnapshotCaptureScheduleIntervalSec()} */
    private static final long rerunIntervalMs = StreamImporterConfig.getSnapshotCaptureScheduleIntervalSec()*1000L;

    public SendDailyNotificationListener() {
        super("nuxeo.stream.import.notify.enabled", KV_TICK_KEY, runIntervalMs, rerunIntervalMs);
    }

    @Override
    public void handleEvent(Event event, LimuImportStatusAdapter statusAdapter) {
        var now = Calendar.getInstance();
        // Recorded before the call, so the time reflects the attempt even if sending fails.
        statusAdapter.setNotifyListenerLastUpdate(now);

        try {
            CoreUtils.callOperation(CoreUtils.getSystemSession(), "StreamImporter.SendStatisticsNotification",
                ImmutableMap.of("notificationType", NotificationType.EMAIL.toString()));
            
            statusAdapter.setNotifyListenerStatus(ListenerStatus.SUCCESS.toString());
            // Cleared on success so an older failure message does not linger.
            statusAdapter.setNotifyListenerError(null);
            return;
        } catch (NuxeoException e) {
            // Only NuxeoException is caught here. Any other exception leaves handleEvent with the
            // last-update time already written but the status and error unchanged.
            log.error("Failed to send stream importer notification", e);
            statusAdapter.setNotifyListenerStatus(ListenerStatus.FAILURE.toString());
            statusAdapter.setNotifyListenerError(ImporterUtils.toBriefString(e));
        }
    }
}
