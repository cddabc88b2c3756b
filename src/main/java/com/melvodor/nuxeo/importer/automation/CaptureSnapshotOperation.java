/*
 * Builds or refreshes the import-statistics snapshot document for one time period and exposes this
 * as an Automation operation. run checks access, resolves a PeriodDef, picks a default mode and
 * ensures the snapshots folder exists, then calls captureSnapshot. captureSnapshot either counts
 * source data through calculate or sums lower-granularity snapshots through aggregate. For each
 * child, aggregate goes through updateChild, which can recurse into captureSnapshot via callItself
 * in a separate transaction. snapshotsFolderPath is set once in run and read by every nested
 * capture, so run must come first.
 */
package com.melvodor.nuxeo.importer.automation;

import com.melvodor.nuxeo.CoreUtils;
import com.melvodor.nuxeo.importer.adapter.ImportStatSnapshotAdapter;
import com.melvodor.nuxeo.importer.object.PeriodDef;
import com.melvodor.nuxeo.importer.object.enums.ImportStatGranularity;
import com.melvodor.nuxeo.importer.object.enums.SnapshotMode;
import com.melvodor.nuxeo.importer.object.enums.SnapshotState;
import com.melvodor.nuxeo.importer.utils.DateUtils;
import com.melvodor.nuxeo.importer.utils.ImporterUtils;
import com.melvodor.nuxeo.importer.utils.StreamImporterConfig;
import com.melvodor.nuxeo.utils.NuxeoUtils;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.automation.core.Constants;
import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.NuxeoException;

@Operation(
        id = CaptureSnapshotOperation.ID,
        category = Constants.CAT_SERVICES,
        label = "Capture Import Stat Snapshot",
        description = "Creates or updates an import-statistics snapshot (documents created / errored) for a given "
                + "period, identified by periodOrder or by granularity + periodStart/periodEnd (defaults to the "
                + "current period). Mode controls how the count is produced: CALCULATE counts source documents "
                + "directly (HOURLY only); AGGREGATE sums existing child-granularity snapshots, skipping any that "
                + "are missing; CALCULATE_AND_AGGREGATE recomputes every child first, then sums (most accurate, most "
                + "expensive); AGGREGATE_OR_CALCULATE sums existing children as-is but calculates only the ones that "
                + "are missing. Defaults to CALCULATE for HOURLY and AGGREGATE otherwise. A MONTHLY capture also "
                + "refreshes every WEEKLY snapshot starting in that month, unless cascadeSiblingAggregations is set "
                + "to false."
)
@Log4j2
public class CaptureSnapshotOperation {

    public static final String ID = "StreamImporter.CaptureSnapshot";

    public static final String PARAM_PERIOD_ORDER = "periodOrder";
    public static final String PARAM_GRANULARITY = "granularity";
    public static final String PARAM_PERIOD_START = "periodStart";
    public static final String PARAM_MODE = "calcMode";
    public static final String PARAM_CASCADE_SIBLINGS = "cascadeSiblingAggregations";

    @Context
    protected OperationContext ctx;

    @Context
    protected CoreSession session;

    @Param(name = PARAM_PERIOD_ORDER, required = false)
    protected String periodOrder;

    @Param(name = PARAM_GRANULARITY, required = false)
    protected String granularity;

    @Param(name = PARAM_PERIOD_START, required = false)
    protected Calendar periodStart;

    @Param(name = PARAM_MODE, required = false)
    protected String calcMode;

    @Param(name = PARAM_CASCADE_SIBLINGS, required = false)
    protected Boolean cascadeSiblings;

    /**
     * Set by run before any capture; nested captures started through callItself reuse it when they
     * create child snapshot documents.
     */
    protected String snapshotsFolderPath;

    @OperationMethod
    public DocumentModel run() throws Exception {

        // Access is checked before any period parsing or folder creation, so a rejected caller
        // leaves nothing behind.
        NuxeoUtils.checkAccess(ctx);

        // periodOrder wins: when it is given, granularity and periodStart play no part in choosing
        // the period.
        PeriodDef periodDef = (periodOrder != null)
                ? new PeriodDef(periodOrder)
                : new PeriodDef(granularity, periodStart);
        periodDef.validatePeriod();

        // HOURLY defaults to CALCULATE and every other granularity to AGGREGATE; the chosen value
        // is written back to the calcMode field.
        if (StringUtils.isEmpty(calcMode)) {
            calcMode = ImportStatGranularity.isHourly(periodDef.granularity)
                    ? SnapshotMode.CALCULATE.name()
                    : SnapshotMode.AGGREGATE.name();
        }
        // An unknown mode is rejected here, before any snapshot document is read or created.
        if (!SnapshotMode.isValid(calcMode)) {
            throw new NuxeoException("Unknown snapshot mode: [" + calcMode + "]");
        }

        snapshotsFolderPath = StreamImporterConfig.getSnapshotsPath();
        // Creates the folder when it is absent, so the very first capture has somewhere to store
        // new snapshot documents.
        ImporterUtils.ensureFolder(session, snapshotsFolderPath, "limuImportSnapshotFolder", "Snapshots");

        log.info("Start {} snapshot {} capture for period {}, save snapshots in {}",
                granularity, calcMode, DateUtils.formatAsUtcDate(periodDef.trueStart),
                snapshotsFolderPath);

        return captureSnapshot(periodDef, calcMode);
    }

    /**
     * Creates or updates the snapshot doc for the given period. The {@code mode} controls whether counts are
     * computed from source records ({@code CALCULATE}) or summed from child snapshots ({@code AGGREGATE},
     * {@code AGGREGATE_OR_CALCULATE}) or recomputed bottom-up before summing ({@code CALCULATE_AND_AGGREGATE}).
     */
    protected DocumentModel captureSnapshot(PeriodDef periodDef, String mode) throws NuxeoException {

        // Snapshots are looked up by granularity plus period order, so each period maps to at most
        // one document that later captures overwrite.
        DocumentModel doc = ImportStatSnapshotAdapter.getPastSnapshot(session, periodDef.granularity, periodDef.periodOrder);

        // reuse the existing snapshot or create a new one
        boolean isNew = (doc == null);
        ImportStatSnapshotAdapter targetDoc = isNew
                ? ImportStatSnapshotAdapter.newDoc(session, snapshotsFolderPath, periodDef.periodOrder)
                : doc.getAdapter(ImportStatSnapshotAdapter.class);

        // init all stat counts
        targetDoc.resetCounts();

        // fields to store parameters
        // store the mode actually used.
        targetDoc.setCalcMode(mode);
        // Stores the period on the document, so a reused document is re-stamped with the period
        // being captured now.
        targetDoc.setPeriod(periodDef);

        // start calculation
        targetDoc.setStatus(SnapshotMode.isCalculateMode(mode)
                ? calculate(targetDoc, periodDef)
                : aggregate(targetDoc, periodDef, mode));

        // save completion date
        targetDoc.setComputedAt(Calendar.getInstance());
        // When reached through callItself, this save happens inside that call's own transaction.
        targetDoc.save();

        if (isNew) {
            log.debug("Created new {} {} snapshot {}, docs created={}, errors={}, imports started {}, imported ended {}, doc rate {}",
                    targetDoc.getStatus(), periodDef.granularity, periodDef.periodOrder,
                    targetDoc.getDocsCreated(), targetDoc.getDocsErrored(), targetDoc.getImportsStarted(),
                    targetDoc.getImportsFinished(), targetDoc.getDocsRate());
        } else {
            log.debug("Updated existing {} {} snapshot {}, docs created={}, errors={}",
                    targetDoc.getStatus(), periodDef.granularity, periodDef.periodOrder,
                    targetDoc.getDocsCreated(), targetDoc.getDocsErrored());
        }

        // Callers get the plain DocumentModel; aggregate re-adapts it to read the child's counts.
        return targetDoc.getDoc();
    }

    /**
     * Calculate mode, calculates docs created, docs errored, imports started and imports finished.
     */
    protected String calculate(ImportStatSnapshotAdapter targetDoc, PeriodDef periodDef) {
        // Each of the four counts is computed independently from the session for the same
        // PeriodDef.
        targetDoc.setDocsCreated(ImportStatSnapshotAdapter.calculateDocsCreated(session, periodDef));
        targetDoc.setDocsErrored(ImportStatSnapshotAdapter.calculateDocsErrored(session, periodDef));
        targetDoc.setImportsStarted(ImportStatSnapshotAdapter.calculateImportsStarted(session, periodDef));
        targetDoc.setImportsFinished(ImportStatSnapshotAdapter.calculateImportsFinished(session, periodDef));
        // Must run after the created and errored counts are set, because setDocRate reads them
        // back from the document.
        setDocRate(targetDoc, periodDef);

        // if the period is not finished the snapshot is not yet complete
        return periodDef.isPeriodFinished() ? SnapshotState.COMPLETED.name() : SnapshotState.PARTIALLY_COMPLETED.name();
    }

    /**
     * The rate is (created + errored) divided by the period's length in seconds, with null counts
     * taken as 0. Integer division truncates, and any non-zero total is raised to at least 1. For
     * example, 1800 docs over 3600 seconds gives 0, which becomes 1; 36000 docs gives 10; zero
     * docs leaves the rate at 0.
     */
    private static void setDocRate(ImportStatSnapshotAdapter targetDoc, PeriodDef periodDef) {
        long totalDocs = CoreUtils.nullCheck(targetDoc.getDocsCreated(), 0L) + CoreUtils.nullCheck(targetDoc.getDocsErrored(), 0L);
        long docsRate = 0;
        if (totalDocs > 0) {
            long totalInSeconds = periodDef.durationInSeconds();
            docsRate = Math.max(totalDocs / totalInSeconds, 1);
        }
        targetDoc.setDocsRate(docsRate);
    }

    /**
     * Sums the child-granularity snapshots of the period into the target doc. Returns {@code COMPLETED} when the
     * period is finished and every aggregated child is complete, {@code PARTIALLY_COMPLETED} otherwise.
     */
    protected String aggregate(ImportStatSnapshotAdapter targetDoc, PeriodDef period,
                               String mode) throws NuxeoException {

        // The guard skips formatting the start and end dates when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("");
            log.debug("Do {}/{} {} aggregation from {} to {}", period.granularity, period.getPeriodOrder(),
                    mode, DateUtils.formatAsUtcDate(period.getPeriodStart()),
                    DateUtils.formatAsUtcDate(period.getPeriodEnd()));
            log.debug("-----------------------------------------------------------------------------------");
        }

        // get the granularity to use as children
        String childGranularity = ImportStatGranularity.getChildGranularity(period.granularity);
        // Aggregation needs a lower level to sum from; a granularity without one fails here
        // instead of producing an empty snapshot.
        if (childGranularity == null) {
            throw new NuxeoException("Granularity " + period.granularity + " has no lower granularity to aggregate from");
        }

        // HOURLY snapshots are always calculated from raw data; upper granularities follow the requested mode.
        String recalcChildrenMode = ImportStatGranularity.isHourly(childGranularity)
                ? SnapshotMode.CALCULATE.name() : mode;

        // complete only if the period is finished; cleared by any incomplete child
        boolean allChildrenComplete = period.isPeriodFinished();

        // iterates 1 child-period at a time, up to the period end or the next hour start, aggregating them.
        Calendar cursor = (Calendar) period.trueStart.clone();
        // The loop stops at whichever comes first, the period's trueEnd or
        // PeriodDef.nextHourStart(1). Children starting at or after that bound are not visited.
        Calendar nextHourStart = PeriodDef.nextHourStart(1);
        Calendar iterationMaxRange = nextHourStart.before(period.trueEnd) ? nextHourStart : period.trueEnd;
        // The cursor starts at trueStart and jumps to each child's trueEnd, so children are
        // visited back to back with no gaps or overlap.
        while (cursor.before(iterationMaxRange)) {

            // get the period for the next child
            PeriodDef childPeriod = new PeriodDef(childGranularity, cursor);

            // This may recursively capture the child, and through it the child's own children,
            // each in its own transaction.
            DocumentModel childDoc = updateChild(mode, period, childPeriod, recalcChildrenMode);

            // A null child comes only from AGGREGATE mode for a missing snapshot. It adds nothing
            // to the totals and leaves the completion flag unchanged.
            if (childDoc != null) {
                ImportStatSnapshotAdapter childAdapter = childDoc.getAdapter(ImportStatSnapshotAdapter.class);
                // collect totals info from the child snapshot
                targetDoc.incDocsCreated(childAdapter.getDocsCreated());
                targetDoc.incDocsErrored(childAdapter.getDocsErrored());
                targetDoc.incImportsStarted(childAdapter.getImportsStarted());
                targetDoc.incImportsFinished(childAdapter.getImportsFinished());
                // Counts only the children actually summed, so skipped missing children can be
                // told apart from present ones.
                targetDoc.incAggregatedFromCount(1L);
                // Recomputed after every child against the parent's full duration, so the last
                // iteration leaves the rate for all summed children.
                setDocRate(targetDoc, period);

                // the latest child is complete?
                allChildrenComplete &= SnapshotState.isComplete(childAdapter.getStatus());
            }

            // advance the cursor to the next child period
            cursor = childPeriod.trueEnd;
        }

        // Cascading is on unless the parameter is explicitly false; a null value also cascades.
        if (ImportStatGranularity.isMonthly(period.granularity) && !Boolean.FALSE.equals(cascadeSiblings)) {
            // when a month is (re)captured, also refresh the WEEKLY snapshots overlapping it
            cascadeToOverlappingWeeklySnapshots(period, mode);
        }

        return allChildrenComplete ? SnapshotState.COMPLETED.name() : SnapshotState.PARTIALLY_COMPLETED.name();
    }

    /**
     * Resolves a child snapshot doc for the aggregation. CALCULATE_AND_AGGREGATE always recomputes the child
     * (bottom-up refresh); otherwise reuses an existing snapshot unless it is PARTIALLY_COMPLETED, calculating missing
     * or stale ones via {@link CaptureSnapshotOperation#callItself}. Returns {@code null} only in AGGREGATE mode when
     * the child snapshot is missing; the caller skips that child and aggregation continues.
     */
    protected DocumentModel updateChild(String mode, PeriodDef parentPeriod,
                                        PeriodDef childPeriod, String recalcChildMode) {

        DocumentModel childDoc;
        // In CALCULATE_AND_AGGREGATE mode no existing child is read first, so every child is
        // rebuilt on each parent capture.
        if (SnapshotMode.isCalculateAndAggregateMode(mode)) {
            // CALCULATE_AND_AGGREGATE always recomputes the child bottom-up, never reusing it
            childDoc = callItself(childPeriod, recalcChildMode);
        } else {
            childDoc = ImportStatSnapshotAdapter.getPastSnapshot(session, childPeriod.granularity,
                    childPeriod.periodOrder);

            // does the child snapshot exist?
            boolean missing = childDoc == null;
            // In plain AGGREGATE mode nothing is ever created or recalculated; a missing child is
            // only skipped.
            if (missing && SnapshotMode.isAggregateMode(mode)) {
                log.warn("Missing {} snapshot for period {} while aggregating {}  skipping",
                        childPeriod.granularity, childPeriod.periodOrder, parentPeriod.periodOrder);
                return null;
            }

            // reuse only children that are not partially completed; recalculate missing or stale ones.
            boolean stale = !missing && SnapshotState.isPartiallyComplete((String) childDoc.getPropertyValue("stat:status"));
            // In AGGREGATE mode only a stale child reaches this point, since missing ones returned
            // above. In AGGREGATE_OR_CALCULATE mode both missing and stale children do.
            if (missing || stale) {
                if (missing) {
                    log.trace("Missing {} snapshot for period {} while aggregating {}/{}. Calculating it directly.",
                            childPeriod.granularity, childPeriod.periodOrder, parentPeriod.granularity, parentPeriod.periodOrder);
                } else {
                    log.trace("Stale (PARTIALLY_COMPLETED) {} snapshot for period {} while aggregating {}/{}. Recalculating.",
                            childPeriod.granularity, childPeriod.periodOrder, parentPeriod.granularity, parentPeriod.periodOrder);
                }
                // recalcChildMode is CALCULATE for HOURLY children and the parent's mode
                // otherwise, so AGGREGATE_OR_CALCULATE carries down level by level until hourly
                // children are calculated.
                childDoc = callItself(childPeriod, recalcChildMode);
            }
        }
        return childDoc;
    }

    /**
     * Re-captures every WEEKLY snapshot overlapping the given MONTHLY period, up to the next hour start, using the
     * same mode as the parent capture. Weeks are re-captured regardless of their COMPLETED status.
     */
    protected void cascadeToOverlappingWeeklySnapshots(PeriodDef monthPeriod, String mode) throws NuxeoException {

        // start of the week containing the month start
        Calendar cursor = PeriodDef.calcTrueStart(ImportStatGranularity.WEEKLY.name(), monthPeriod.trueStart);
        // Uses the same upper bound as aggregate, so weeks starting at or after the next hour
        // start, or after the month end, are not re-captured.
        Calendar nextHourStart = PeriodDef.nextHourStart(1);
        Calendar iterationMaxRange = nextHourStart.before(monthPeriod.trueEnd) ? nextHourStart : monthPeriod.trueEnd;
        while (cursor.before(iterationMaxRange)) {

            log.debug("MONTHLY capture for {} cascading to refresh WEEKLY snapshot {} starting {}",
                    monthPeriod.periodOrder,
                    PeriodDef.computePeriodOrder(ImportStatGranularity.WEEKLY.name(),
                                                 PeriodDef.calcTrueStart(ImportStatGranularity.WEEKLY.name(), cursor)),
                    DateUtils.formatAsUtcDate(cursor));
            // The first cursor is the start of the week holding the month's first instant, so a
            // week that starts in the previous month is also refreshed.
            callItself(new PeriodDef(ImportStatGranularity.WEEKLY.name(), cursor), mode);
            // Moves to the end of the week just captured, which is where the next week starts.
            cursor = PeriodDef.calcTrueEnd(ImportStatGranularity.WEEKLY.name(), cursor);
        }
    }

    /**
     * Calculates a snapshot for a specific period in a new transaction. Used by aggregation modes to recalculate
     * missing or stale snapshots.
     */
    protected DocumentModel callItself(PeriodDef childPeriod, String mode) throws NuxeoException {
        // The lambda cannot assign a local variable, so the AtomicReference carries the captured
        // document out of the new transaction.
        AtomicReference<DocumentModel> result = new AtomicReference<>();
        ImporterUtils.newTx(() -> result.set(captureSnapshot(childPeriod, mode)));
        return result.get();
    }

}
