/*
 * Captures import statistics snapshots each tick for the hour that ended before now. When that
 * hour closes a day, week or month, it also captures the matching daily, weekly or monthly
 * snapshot. Each capture runs the StreamImporter.CaptureSnapshot automation operation in its own
 * transaction: the hourly one first in CALCULATE mode, then the coarser ones in
 * AGGREGATE_OR_CALCULATE mode. The outcome and a brief error text go onto the shared status
 * adapter, which BasicListener saves.
 */
package com.melvodor.nuxeo.importer.listener;

import com.melvodor.nuxeo.CoreConstants;
import com.melvodor.nuxeo.importer.adapter.LimuImportStatusAdapter;
import com.melvodor.nuxeo.importer.object.PeriodDef;
import com.melvodor.nuxeo.importer.object.enums.ImportStatGranularity;
import com.melvodor.nuxeo.importer.object.enums.ListenerStatus;
import com.melvodor.nuxeo.importer.object.enums.SnapshotMode;
import com.melvodor.nuxeo.importer.utils.ImporterUtils;
import com.melvodor.nuxeo.importer.utils.StreamImporterConfig;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.extern.log4j.Log4j2;

import org.nuxeo.ecm.automation.AutomationService;
import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.NuxeoException;
import org.nuxeo.ecm.core.event.Event;
import org.nuxeo.runtime.api.Framework;

@Log4j2
public class CaptureImportStatSnapshotListener extends BasicListener {

    public static final String KV_TICK_KEY = "csvimport.snapshot.lastSubmitMs";

    /**
     * The configured schedule interval is in seconds and is converted to milliseconds; it becomes
     * the guard's postRunLockMs.
     */
    private static final long rerunIntervalMs = StreamImporterConfig.getSnapshotCaptureScheduleIntervalSec() * 1000L;
    /**
     * 45 minutes, passed to the guard as runLockMs.
     */
    private static final long runIntervalMs = TimeUnit.MINUTES.toMillis(45);


    public CaptureImportStatSnapshotListener() {
        super("nuxeo.stream.import.snapshots.enabled", KV_TICK_KEY, runIntervalMs, rerunIntervalMs);
    }


    public void handleEvent(Event event, LimuImportStatusAdapter statusAdapter) {
        CoreSession session = CoreInstance.getCoreSessionSystem(CoreConstants.DEFAULT_REPO_NAME);

        //NOTE each snapshot capture runs in its own tx
        statusAdapter.setCaptureImportStatSnapshotListenerLastUpdate(Calendar.getInstance());

        try {
            // A failing capture throws out of runCaptures, so the coarser captures after it are
            // skipped for this tick.
            runCaptures(session);
            statusAdapter.setCaptureImportStatSnapshotListenerStatus(ListenerStatus.SUCCESS.toString());
            statusAdapter.setCaptureImportStatSnapshotListenerError(null);
        }catch (NuxeoException e){
            log.error("Failed to capture import stat snapshot(s)", e);
            statusAdapter.setCaptureImportStatSnapshotListenerStatus(ListenerStatus.FAILURE.toString());
            statusAdapter.setCaptureImportStatSnapshotListenerError(ImporterUtils.toBriefString(e));
        }
    }

    protected void runCaptures(CoreSession session){
        // the previous hour
        Calendar targetHour = Calendar.getInstance();
        // Calendar.add rolls across boundaries: 00:15 on the 1st becomes 23:15 on the last day of
        // the previous month.
        targetHour.add(Calendar.HOUR_OF_DAY, -1);

        ImporterUtils.newTx(() -> capture(session, ImportStatGranularity.HOURLY.name(), targetHour, SnapshotMode.CALCULATE.name()));

        // Built only to test period boundaries; the hourly capture above is already done.
        PeriodDef hourPeriod = new PeriodDef(ImportStatGranularity.HOURLY.name(), targetHour);

        if(isLastPeriodOf(hourPeriod, ImportStatGranularity.DAILY.name())){
            log.debug("Hour {} was the last hour of its day  capturing DAILY snapshot", hourPeriod.periodOrder);
            // The same targetHour, a time inside the day, week or month, is passed as periodStart
            // to the coarser captures.
            ImporterUtils.newTx(() -> capture(session, ImportStatGranularity.DAILY.name(), targetHour, SnapshotMode.AGGREGATE_OR_CALCULATE.name()));
        }
        if(isLastPeriodOf(hourPeriod, ImportStatGranularity.WEEKLY.name())){
            log.debug("Hour {} was the last hour of its week  capturing WEEKLY snapshot", hourPeriod.periodOrder);
            ImporterUtils.newTx(() -> capture(session, ImportStatGranularity.WEEKLY.name(), targetHour, SnapshotMode.AGGREGATE_OR_CALCULATE.name()));
        }
        if(isLastPeriodOf(hourPeriod, ImportStatGranularity.MONTHLY.name())){
            log.debug("Hour {} was the last hour of its month  capturing MONTHLY snapshot", hourPeriod.periodOrder);
            ImporterUtils.newTx(() -> capture(session, ImportStatGranularity.MONTHLY.name(), targetHour, SnapshotMode.AGGREGATE_OR_CALCULATE.name()));
        }

    }

    // true when the hour period ends at or after the end of its parent period
    protected boolean isLastPeriodOf(PeriodDef hourPeriod, String parentGranularity){
        // For an hour ending exactly where its day ends, trueEnd.before(...) is false and the
        // method returns true; every earlier hour of that day returns false.
        PeriodDef parentPeriod = new PeriodDef(parentGranularity, hourPeriod.trueStart);
        return !hourPeriod.trueEnd.before(parentPeriod.trueEnd);
    }

    protected void capture(CoreSession session, String granularity, Calendar periodStart, String mode){

        AutomationService automationService = Framework.getService(AutomationService.class);
        // The context is closed by try-with-resources once the operation returns or fails.
        try (OperationContext ctx = new OperationContext(session)) {
            Map<String, Object> params = new HashMap<>();
            params.put("granularity", granularity);
            params.put("periodStart", periodStart);
            params.put("calcMode", mode);
            automationService.run(ctx, "StreamImporter.CaptureSnapshot", params);

        }catch (Exception e){
            // Every failure, including an operation error, becomes a NuxeoException naming the
            // granularity and period time, which handleEvent catches.
            throw new NuxeoException("Failed to capture " + granularity + " snapshot for period starting " + periodStart.getTime(), e);
        }
    }

}
