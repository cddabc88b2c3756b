/*
 * Wraps ImportStatSnapshot documents, which hold import counters for one period of a given
 * granularity, and gathers the NXQL used to find snapshots and recount their figures. Getters and
 * setters map onto stat: properties; inc methods add to stored counters and resetCounts zeroes
 * them. Static helpers find snapshots by period order, by recent start or by overlap with a date
 * window. The calculate methods count reports, errors and imported documents dated within a
 * PeriodDef. newDoc builds an unsaved snapshot model and returns it already wrapped.
 */
package com.melvodor.nuxeo.importer.adapter;

import com.melvodor.nuxeo.CoreUtils;
import com.melvodor.nuxeo.adapter.LimuAdapterTemplate;
import com.melvodor.nuxeo.importer.object.PeriodDef;
import com.melvodor.nuxeo.importer.object.enums.ImportStatGranularity;
import com.melvodor.nuxeo.importer.utils.DateUtils;
import com.melvodor.nuxeo.importer.utils.ImporterUtils;

import java.util.Calendar;

import lombok.extern.log4j.Log4j2;

import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;

/**
 * Wrapper for the document
 */
@Log4j2
public class ImportStatSnapshotAdapter extends LimuAdapterTemplate {

    public ImportStatSnapshotAdapter(DocumentModel doc) {
        super(doc);
    }

    public String getGranularity() {
        return getString("stat:granularity");
    }

    public void setGranularity(String value) {
        doc.setPropertyValue("stat:granularity",  value);
    }

    public String getPeriodOrder() {
        return getString("stat:periodOrder");
    }

    public void setPeriodOrder(String value) {
        doc.setPropertyValue("stat:periodOrder",  value);
    }

    public void setCalcMode(String value) {
        doc.setPropertyValue("stat:calcMode",  value);
    }

    public String getStatus() {
        return getString("stat:status");
    }

    public void setStatus(String value) {
        doc.setPropertyValue("stat:status",  value);
    }

    public String getCalcMode() {
        return getString("stat:calcMode");
    }

    public Long getDocsCreated() {
        return getLong("stat:docsCreated");
    }

    /**
     * Zeroes all six counters but leaves granularity, period bounds, status, calcMode and
     * computedAt as they are, so a snapshot can be recomputed in place.
     */
    public void resetCounts() {
        setDocsCreated(0L);
        setDocsErrored(0L);
        setImportsStarted(0L);
        setImportsFinished(0L);
        setDocsRate(0L);
        setAggregatedFromCount(0L);
    }

    public void setDocsCreated(Long value) {
        doc.setPropertyValue("stat:docsCreated",  value);
    }

    /**
     * Adds to the stored value, treating a missing one as zero: stored 10 plus 5 gives 15, unset
     * plus 5 gives 5. The argument itself must not be null, since += unboxes it.
     */
    public void incDocsCreated(Long value) {
        value += CoreUtils.nullCheck(getDocsCreated(), 0L);
        doc.setPropertyValue("stat:docsCreated", value);
    }

    public Long getImportsStarted() {
        return getLong("stat:importsStarted");
    }

    public void setImportsStarted(Long value) {
        doc.setPropertyValue("stat:importsStarted",  value);
    }

    public void incImportsStarted(Long value) {
        value += CoreUtils.nullCheck(getImportsStarted(), 0L);
        setImportsStarted(value);
    }

    public Long getImportsFinished() {
        return getLong("stat:importsFinished");
    }

    public void setImportsFinished(Long value) {
        doc.setPropertyValue("stat:importsFinished",  value);
    }

    public void incImportsFinished(Long value) {
        value += CoreUtils.nullCheck(getImportsFinished(), 0L);
        setImportsFinished(value);
    }

    /**
     * Backed by the stat:docRate property, not stat:docsRate.
     */
    public Long getDocsRate() {
        return getLong("stat:docRate");
    }

    public void setDocsRate(Long value) {
        doc.setPropertyValue("stat:docRate",  value);
    }

    public Long getDocsErrored() {
        return getLong("stat:docsErrored");
    }

    public void setDocsErrored(Long value) {
        doc.setPropertyValue("stat:docsErrored",  value);
    }

    public void incDocsErrored(Long value) {
        value += CoreUtils.nullCheck(getDocsErrored(), 0L);
        doc.setPropertyValue("stat:docsErrored", value);
    }

    public Long getAggregatedFromCount() {
        return getLong("stat:aggregatedFromCount");
    }

    public void setAggregatedFromCount(Long value) {
        doc.setPropertyValue("stat:aggregatedFromCount",  value);
    }

    public void incAggregatedFromCount(Long value) {
        value += CoreUtils.nullCheck(getAggregatedFromCount(), 0L);
        doc.setPropertyValue("stat:aggregatedFromCount", value);
    }

    public Calendar getPeriodStart() {
        return getDate("stat:periodStart");
    }

    public void setPeriodStart(Calendar value) {
        doc.setPropertyValue("stat:periodStart",  value);
    }

    public Calendar getPeriodEnd() {
        return getDate("stat:periodEnd");
    }

    public void setPeriodEnd(Calendar value) {
        doc.setPropertyValue("stat:periodEnd",  value);
    }

    public Calendar getComputedAt() {
        return getDate("stat:computedAt");
    }

    public void setComputedAt(Calendar value) {
        doc.setPropertyValue("stat:computedAt",  value);
    }

    // Get snapshot by order and granularity
    public static DocumentModel getPastSnapshot(CoreSession session, String granularity, String periodOrder) {
        // Trashed documents, versions and proxies are excluded, so only live snapshots match.
        var docs = session.query("SELECT * FROM Document WHERE ecm:primaryType = '%s' and %s = 0 AND %s = 0 AND %s = 0 AND %s = '%s' and %s='%s'".formatted(
                "ImportStatSnapshot", "ecm:isTrashed", "ecm:isVersion",
                "ecm:isProxy", "stat:periodOrder", periodOrder, "stat:granularity", granularity));
        // With no ORDER BY, several matches yield whichever the query lists first; no match yields
        // null.
        return docs.isEmpty() ? null : docs.getFirst();
    }

    // Hourly snapshots started within the last given hours
    public static DocumentModelList getHourlySnapshots(CoreSession session, int hours) {
        // hours=24 gives NOW('-PT24H'), matching hourly snapshots whose period started after that
        // instant.
        return session.query("SELECT * FROM Document WHERE ecm:primaryType = '%s' and %s = 0 AND %s = 0 AND %s = 0 AND %s > NOW('-PT%sH') and %s='%s'".formatted(
                "ImportStatSnapshot", "ecm:isTrashed", "ecm:isVersion",
                "ecm:isProxy", "stat:periodStart", hours, "stat:granularity",
                ImportStatGranularity.HOURLY));
    }

    private static long recount(CoreSession session, String query) {
        // The flag decides whether countUsingSearch or count runs the query; both receive the same
        // NXQL.
        boolean useSearch = ImporterUtils.useSearchForSnapshots();
        if (useSearch)
            return countUsingSearch(session, query);
        else
            return count(session, query);
    }

    /**
     * Each calculate method pairs a PeriodDef with one of the query builders below and returns the
     * match count as a Long.
     */
    public static Long calculateDocsCreated(CoreSession session, PeriodDef periodDef) {
        return recount(session, getDocsCreatedQuery(periodDef));
    }

    public static Long calculateDocsErrored(CoreSession session, PeriodDef periodDef) {
        return recount(session, getDocsErroredQuery(periodDef));
    }

    public static Long calculateImportsStarted(CoreSession session, PeriodDef periodDef) {
        return recount(session, getImportsStartedQuery(periodDef));
    }

    public static Long calculateImportsFinished(CoreSession session, PeriodDef periodDef) {
        return recount(session, getImportsFinishedQuery(periodDef));
    }

    // Import started datespan
    private static String getImportsStartedQuery(PeriodDef periodDef) {
        // A report counts as started when ir:submitStartTime falls in the period, while finished
        // uses ir:submitEndTime, so one report may land in different periods for the two figures.
        return ImporterUtils.queryByPrimaryType("limuImportReport", periodDef.getDateRangePredicate("ir:submitStartTime"));
    }

    private static String getImportsFinishedQuery(PeriodDef periodDef) {
        return ImporterUtils.queryByPrimaryType("limuImportReport", periodDef.getDateRangePredicate("ir:submitEndTime"));
    }

    // Moves the date back one second so that a range bound becomes exclusive
    private static Calendar notInclusive(Calendar x) {
        // The result uses the default time zone rather than that of the input, and the input
        // itself is left unchanged.
        Calendar y = Calendar.getInstance();
        y.setTimeInMillis(x.getTimeInMillis() - 1000);
        return y;
    }

    // Docs created datespan
    private static String getDocsCreatedQuery(PeriodDef periodDef) {
        // Imported documents are found by facet rather than by type, and dated by
        // limuImported:imported.
        return ImporterUtils.queryByFacet("LimuImported", periodDef.getDateRangePredicate("limuImported:imported"));
    }

    // Errored docs datespan
    public static String getDocsErroredQuery(PeriodDef periodDef) {
        // Errors are counted as limuImportReportError documents by creation date.
        return ImporterUtils.queryByPrimaryType("limuImportReportError", periodDef.getDateRangePredicate("dc:created"));
    }

    // Snapshots within an arbitrary periodPredicate
    public static DocumentModelList getSnapshots(CoreSession session, String granularity, Calendar effectiveEnd, Calendar effectiveStart, Boolean nonEmptyOnly) {
        // Selects snapshots whose period overlaps the window, with start before effectiveEnd and
        // end after effectiveStart, both strict. With a 10:00–12:00 window, a 09:00–10:00 snapshot
        // is left out and a 09:00–10:30 one is kept. The end argument comes before the start. When
        // nonEmptyOnly is TRUE, only snapshots with created or errored documents remain; null or
        // false adds no filter. Results sort by periodOrder as stored text.
        var nxql = "SELECT * FROM Document WHERE ecm:primaryType = '%s' AND %s = 0 AND %s = 0 AND %s = 0 AND %s = '%s' AND %s < DATE '%s' AND %s > DATE '%s' %sORDER BY %s".formatted(
                "ImportStatSnapshot", "ecm:isTrashed", "ecm:isVersion",
                "ecm:isProxy", "stat:granularity", granularity,
                "stat:periodStart", DateUtils.formatNxqlDate(effectiveEnd), "stat:periodEnd", DateUtils.formatNxqlDate(effectiveStart),
                Boolean.TRUE.equals(nonEmptyOnly) ? "AND (%s > 0 OR %s > 0) ".formatted("stat:docsCreated", "stat:docsErrored") : "",
                "stat:periodOrder"
        );

        return session.query(nxql);
    }

    public void setPeriod(PeriodDef period) {
        setGranularity(period.granularity);
        setPeriodStart(period.periodStart);
        setPeriodEnd(period.periodEnd);
        // The period order doubles as the title, so the title always matches the order key.
        setTitle(period.periodOrder);
        setPeriodOrder(period.periodOrder);
    }

    public static String getDocType() {
        return "ImportStatSnapshot";
    }

    public static ImportStatSnapshotAdapter newDoc(CoreSession session, String path, String name) {
        var docType = getDocType();
        log.debug("Creating new {} {}/{}", docType, path, name);
        // This only builds the model in memory; the caller must still create it in the repository.
        DocumentModel doc = session.createDocumentModel(path, name, docType);
        // The adapter comes from whichever factory serves this type; the result is null if none
        // does.
        return doc.getAdapter(ImportStatSnapshotAdapter.class);
    }
}
