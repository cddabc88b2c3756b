/*
 * Checks the snapshot capture operation: hourly counts calculated from stored dates, daily
 * snapshots built from hourly ones in each calc mode, the monthly cascade to weekly snapshots, the
 * daily start on a daylight-saving day, and refusal of bad input or a non-administrator. The test
 * rewrites the dated fields of imported documents, an error document and the report so that known
 * counts fall in each period. snapshot finds an existing capture by the period order that
 * PeriodDef derives, and assertFails searches the whole cause chain for the expected text.
 */
package com.melvodor.nuxeo.importer.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvodor.nuxeo.HostTestBase;
import com.melvodor.nuxeo.importer.adapter.ImportStatSnapshotAdapter;
import com.melvodor.nuxeo.importer.object.PeriodDef;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.PathRef;

class CaptureSnapshotOperationTest extends HostTestBase {

    private static final String OP = CaptureSnapshotOperation.ID;

    /** Captures store under the importer's main folder, which the first registration creates. */
    @BeforeAll
    static void registerOnce() throws Exception {
        register("csotinit.csv", "type,name,dc:title\nFile,csotinit,A\n");
    }

    /** 2019-07-16 at the given hour and minute, in the host's time zone. */
    private static Calendar jul16(int hour, int minute) {
        return new GregorianCalendar(2019, Calendar.JULY, 16, hour, minute);
    }

    /**
     * Reloads first, so the value is set and saved on the stored document rather than on the copy
     * the caller holds.
     */
    private static void setDate(DocumentModel doc, String xpath, Calendar value) {
        doc = reload(doc);
        doc.setPropertyValue(xpath, value);
        session.saveDocument(doc);
    }

    /**
     * Returns null when no snapshot of that granularity exists for the period holding the moment;
     * the tests use this to show whether a capture created one.
     */
    private static DocumentModel snapshot(String granularity, Calendar moment) {
        return ImportStatSnapshotAdapter.getPastSnapshot(session, granularity, new PeriodDef(granularity, moment).periodOrder);
    }

    /**
     * Passes calcMode even when it is null, which leaves the operation to pick its default for the
     * granularity (AGGREGATE for DAILY, as asserted below).
     */
    private static DocumentModel capture(String granularity, Calendar start, String mode) throws Exception {
        return (DocumentModel) run(OP, null, "granularity", granularity, "periodStart", start, "calcMode", mode);
    }

    /**
     * The cast means each stat field must be stored as a Long; a missing value would throw a
     * NullPointerException when it is unboxed to long.
     */
    private static long stat(DocumentModel snap, String field) {
        return (Long) snap.getPropertyValue("stat:" + field);
    }

    @Test
    void capturesHourlyAndAggregatesDailyPerMode() throws Exception {
        // Three File lines become csot1 to csot3, and the NoSuchType line becomes the error
        // document csot_4 under the Errors folder.
        DocumentModel report = importCsv("csot.csv",
                "type,name,dc:title\nFile,csot1,A\nFile,csot2,B\nFile,csot3,C\nNoSuchType,csot4,D\n");
        // place the import in the past: 2 documents, the error and the start at 10h, 1 document and the end at 11h
        DocumentModel d3 = session.getDocument(new PathRef("/default-domain/workspaces/csot3"));
        setDate(session.getDocument(new PathRef("/default-domain/workspaces/csot1")), "limuImported:imported", jul16(10, 15));
        setDate(session.getDocument(new PathRef("/default-domain/workspaces/csot2")), "limuImported:imported", jul16(10, 45));
        setDate(d3, "limuImported:imported", jul16(11, 30));
        setDate(session.getDocument(new PathRef("/default-domain/ImportReportFolder/Errors/csot_4")), "dc:created", jul16(10, 20));
        setDate(report, "ir:submitStartTime", jul16(10, 5));
        setDate(report, "ir:submitEndTime", jul16(11, 40));

        // HOURLY defaults to CALCULATE and counts what is dated in [10h, 11h)
        DocumentModel hour = (DocumentModel) run(OP, null, "granularity", "hourly", "periodStart", jul16(10, 33));
        // periodStart at 10:33 is cut back to the start of its hour, which gives the H10 period
        // order.
        assertEquals("Y2019-M07-D16-H10", hour.getPropertyValue("stat:periodOrder"));
        assertEquals("CALCULATE", hour.getPropertyValue("stat:calcMode"));
        assertEquals("COMPLETED", hour.getPropertyValue("stat:status"));
        assertEquals(2L, stat(hour, "docsCreated"));
        assertEquals(1L, stat(hour, "docsErrored"));
        // The report start at 10:05 falls inside the hour, but its end at 11:40 does not, so 1
        // import started and 0 finished.
        assertEquals(1L, stat(hour, "importsStarted"));
        assertEquals(0L, stat(hour, "importsFinished"));
        assertEquals(1L, stat(hour, "docRate"), "3 docs in 3600 s is raised to 1");

        // AGGREGATE sums the existing hour and skips the 23 missing ones, creating none
        DocumentModel day = capture("DAILY", jul16(0, 0), null);
        assertEquals("AGGREGATE", day.getPropertyValue("stat:calcMode"));
        assertEquals(2L, stat(day, "docsCreated"));
        assertEquals(1L, stat(day, "docsErrored"));
        assertEquals(1L, stat(day, "importsStarted"));
        assertEquals(0L, stat(day, "importsFinished"));
        // Only the H10 snapshot exists, so exactly one hourly snapshot is summed.
        assertEquals(1L, stat(day, "aggregatedFromCount"));
        // No H11 snapshot was created by plain AGGREGATE.
        assertNull(snapshot("HOURLY", jul16(11, 0)));

        // AGGREGATE_OR_CALCULATE calculates the missing hours; the day keeps its one document
        DocumentModel day2 = capture("DAILY", jul16(0, 0), "AGGREGATE_OR_CALCULATE");
        // The same id shows that the second daily capture updates the existing snapshot instead of
        // adding one.
        assertEquals(day.getId(), day2.getId());
        // 3 is 2 from H10 plus 1 from the newly calculated H11 (the document at 11:30); the end at
        // 11:40 makes importsFinished 1.
        assertEquals(3L, stat(day2, "docsCreated"));
        assertEquals(1L, stat(day2, "importsFinished"));
        // All 24 hours now have snapshots, the 23 missing ones having been calculated.
        assertEquals(24L, stat(day2, "aggregatedFromCount"));
        assertEquals(1L, stat(snapshot("HOURLY", jul16(11, 0)), "docsCreated"));

        // the 11h document leaves the day: existing hours are reused unless recomputed
        setDate(d3, "limuImported:imported", new GregorianCalendar(2019, Calendar.JULY, 18, 11, 30));
        // AGGREGATE_OR_CALCULATE reuses the stored H11 snapshot, still at 1, so the day stays at
        // 3.
        assertEquals(3L, stat(capture("DAILY", jul16(0, 0), "AGGREGATE_OR_CALCULATE"), "docsCreated"));
        // CALCULATE_AND_AGGREGATE recalculates every hour first, so H11 drops to 0 and the day to
        // 2.
        assertEquals(2L, stat(capture("DAILY", jul16(0, 0), "CALCULATE_AND_AGGREGATE"), "docsCreated"));
        assertEquals(0L, stat(snapshot("HOURLY", jul16(11, 0)), "docsCreated"));
    }

    @Test
    void monthlyRefreshesItsWeeksUnlessDisabled() throws Exception {
        Calendar sep10 = new GregorianCalendar(2019, Calendar.SEPTEMBER, 10);
        Calendar sep1 = new GregorianCalendar(2019, Calendar.SEPTEMBER, 1);
        // With only periodOrder given, the granularity MONTHLY is derived from its form, AGGREGATE
        // is the default, and the cascade is switched off.
        DocumentModel month = (DocumentModel) run(OP, null, "periodOrder", "Y2019-M09", "cascadeSiblingAggregations", false);
        assertEquals("MONTHLY", month.getPropertyValue("stat:granularity"));
        assertEquals("AGGREGATE", month.getPropertyValue("stat:calcMode"));
        // With the cascade off, no weekly snapshot is made.
        assertNull(snapshot("WEEKLY", sep10));

        // Without the cascade param the monthly capture also makes weekly snapshots, which are
        // themselves aggregated.
        run(OP, null, "granularity", "MONTHLY", "periodStart", sep10);
        DocumentModel week = snapshot("WEEKLY", sep10);
        assertNotNull(week);
        assertEquals("AGGREGATE", week.getPropertyValue("stat:calcMode"));
        // the week holding the month's first day is refreshed too, even when it starts in August
        assertNotNull(snapshot("WEEKLY", sep1));
        // The week holding the month's last day is refreshed as well.
        assertNotNull(snapshot("WEEKLY", new GregorianCalendar(2019, Calendar.SEPTEMBER, 30)));
    }

    @Test
    void dayStartsAtMidnightOnDaylightSavingDay() {
        // A New York calendar on a day when daylight saving changes, which checks that the daily
        // period order and the true start stay on that day, at hour 0.
        Calendar noon = new GregorianCalendar(TimeZone.getTimeZone("America/New_York"));
        noon.set(2026, Calendar.MARCH, 8, 12, 0, 0);
        assertEquals("Y2026-M03-D08", new PeriodDef("DAILY", noon).periodOrder);
        assertEquals(0, PeriodDef.calcTrueStart("DAILY", noon).get(Calendar.HOUR_OF_DAY));
    }

    @Test
    void refusesBadModePeriodAndCaller() {
        Calendar at = jul16(3, 0);
        // Each call fails for a different reason: an unknown mode, an unsupported granularity, a
        // period order with no derivable granularity, AGGREGATE for HOURLY, which has no finer
        // level, and a non-administrator caller.
        assertFails("Unknown snapshot mode", () -> capture("HOURLY", at, "SOMETIMES"));
        assertFails("Invalid granularity", () -> capture("YEARLY", at, null));
        assertFails("Unable to derive granularity", () -> run(OP, null, "periodOrder", "Y2019"));
        assertFails("no lower granularity", () -> capture("HOURLY", at, "AGGREGATE"));
        assertFails("Unauthorized access", () -> runAs("user1", OP, null, "granularity", "HOURLY", "periodStart", at));
        // None of the refused calls left an hourly snapshot for that hour.
        assertNull(snapshot("HOURLY", at));
    }

    /**
     * Collects the message of the thrown exception and of each cause, joined by " | ", so the
     * expected text is found at whatever depth it appears; the supplier builds the failure message
     * only if the assertion fails.
     */
    private static void assertFails(String text, org.junit.jupiter.api.function.Executable call) {
        Throwable e = assertThrows(Exception.class, call);
        StringBuilder messages = new StringBuilder();
        for (Throwable t = e; t != null; t = t.getCause()) {
            messages.append(t.getMessage()).append(" | ");
        }
        assertTrue(messages.toString().contains(text), messages::toString);
    }
}
