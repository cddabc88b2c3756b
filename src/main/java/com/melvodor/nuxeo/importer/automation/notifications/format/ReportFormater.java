/*
 * Turns a list of import statistics documents into a rendered table blob. Each document is adapted
 * to ImportStatSnapshotAdapter and becomes one row: period, start and end formatted with
 * DateUtils.formatEasternDateTime, status, created count, error count and rate. The fixed headers
 * and these rows go to the supplied TableRenderer, and its text and MIME type form a StringBlob.
 * An optional flags map, held as instance state, can add a closing TOTAL row.
 */
package com.melvodor.nuxeo.importer.automation.notifications.format;

import com.google.common.collect.ImmutableList;
import com.melvodor.nuxeo.importer.adapter.ImportStatSnapshotAdapter;
import com.melvodor.nuxeo.importer.utils.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;

import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.impl.blob.StringBlob;

public class ReportFormater {

    public static final String FLAG_WITH_TOTALS = "FLAG_WITH_TOTALS";
    /**
     * Read by getRows. The four-argument format replaces this map, and the new map stays in effect
     * for later three-argument calls on the same instance.
     */
    private Map<String,Object> flags;

    public ReportFormater() {
        flags = new HashMap<>();
    }

    public Blob format(List<DocumentModel> cursors, int periodHours, TableRenderer formater) {
        Blob blob = new StringBlob(formater.render(getHeaders(), getRows(cursors)));
        blob.setMimeType(formater.getMimeType());
        return blob;
    }

    public Blob format(List<DocumentModel> cursors, int periodHours, TableRenderer formater, Map<String,Object> flags) {
        this.flags = flags;
        Blob blob = new StringBlob(formater.render(getHeaders(), getRows(cursors)));
        blob.setMimeType(formater.getMimeType());
        return blob;
    }


    protected List<String> getHeaders() {
        return ImmutableList.of("Period", "Start", "End", "Status", "Created", "Errors", "Docs/Sec");
    }

    /**
     * Rows keep the input order. An empty input returns before the totals step, so no TOTAL row is
     * added and getFirst/getLast never run on an empty list.
     */
    protected List<List<?>> getRows(List<DocumentModel> cursors) {
        List<List<?>> rows = new ArrayList<>(cursors.size());
        if (cursors.isEmpty()) {
            return rows;
        }

        int rowSize = this.getHeaders().size();

        // Every document is adapted once, up front, so the data rows and the totals read the same
        // snapshot objects.
        List<ImportStatSnapshotAdapter> snapshots = cursors.stream()
                .map(doc -> doc.getAdapter(ImportStatSnapshotAdapter.class)).toList();

        for (ImportStatSnapshotAdapter cursor : snapshots) {
            List<String> list = new ArrayList<>(rowSize);
            list.add(cursor.getPeriodOrder());
            list.add(DateUtils.formatEasternDateTime(cursor.getPeriodStart()));
            list.add(DateUtils.formatEasternDateTime(cursor.getPeriodEnd()));
            list.add(cursor.getStatus());
            list.add(cursor.getDocsCreated().toString());
            list.add(cursor.getDocsErrored().toString());
            list.add(cursor.getDocsRate().toString());
            rows.add(list);
        }

        // Only a Boolean.TRUE value turns totals on. A string "true" or a missing key leaves them
        // off.
        if(Boolean.TRUE.equals(flags.get(FLAG_WITH_TOTALS))) {
            List<Object> row = new ArrayList<>(rowSize);
            row.add("TOTAL");
            // The span starts at the last snapshot's start and ends at the first snapshot's end,
            // so it covers the whole range only when cursors arrive newest first.
            row.add(DateUtils.formatEasternDateTime(snapshots.getLast().getPeriodStart()));
            row.add(DateUtils.formatEasternDateTime(snapshots.getFirst().getPeriodEnd()));
            row.add("");
            // The sums are added as long values, not strings. The renderer's String.valueOf prints
            // them.
            row.add(snapshots.stream().mapToLong(ImportStatSnapshotAdapter::getDocsCreated).sum());
            row.add(snapshots.stream().mapToLong(ImportStatSnapshotAdapter::getDocsErrored).sum());
            // The rates are averaged and then truncated by the int cast. For example, rates 3 and
            // 4 average 3.5, which becomes 3. The orElse(0) never applies here because the list is
            // non-empty.
            OptionalDouble docRate = snapshots.stream().mapToLong(ImportStatSnapshotAdapter::getDocsRate).average();
            row.add((int) docRate.orElse(0));
            rows.add(row);
        }

        return rows;
    }

}
