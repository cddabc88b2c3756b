/*
 * Checks the scheduled dispatcher of pending import reports end to end. Each test writes the three
 * settings the listener reads through tick, which also clears the cluster tick key and fires the
 * listener's event. The test then inspects limuImportReport documents and the LimuImportStatus
 * singleton. The first test leaves exactly one free running slot, so only one of two newly
 * registered pending reports may move to RUNNING. The second makes a report look stuck for two
 * hours and expects stale checking to reset it and run it again. The third expects nothing to move
 * while the listener is disabled, and restore clears the settings after every test.
 */
package com.melvodor.nuxeo.importer.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvodor.nuxeo.HostTestBase;
import com.melvodor.nuxeo.importer.adapter.LimuImportReportAdapter;
import com.melvodor.nuxeo.importer.automation.util.ClusterTickGuard;
import com.melvodor.nuxeo.utils.NuxeoUtils;
import com.melvodor.nuxeo.vocab.SystemSettingsVocab;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.nuxeo.ecm.core.api.DocumentModel;

/** Scheduled dispatch (with NuxeoUtils.fireEvent): checkPendingCsvImports -> PendingImportSchedulerListener. */
class PendingImportSchedulerListenerTest extends HostTestBase {

    /**
     * One shared instance, written by tick and cleared by restore.
     */
    static final SystemSettingsVocab settings = new SystemSettingsVocab();
    /**
     * The order matters: tick writes its enabled, runningMax and staleCheck arguments to indices
     * 0, 1 and 2 of this list.
     */
    static final List<String> KEYS = List.of("nuxeo.stream.import.auto.import.enabled", "nuxeo.stream.import.running.max",
            "nuxeo.stream.import.stale.check.enabled");

    /**
     * Writes the listener's settings, clears the tick lock and fires the event. The
     * listener keeps its settings cached for limu.vocab.cache.expiration (0 in tests: under a second).
     */
    static void tick(String enabled, String runningMax, String staleCheck) throws InterruptedException {
        settings.set(KEYS.get(0), enabled);
        settings.set(KEYS.get(1), runningMax);
        settings.set(KEYS.get(2), staleCheck);
        // 1100 ms is longer than the sub-second cache lifetime, so the listener reads the values
        // just written rather than those of an earlier test.
        Thread.sleep(1100);
        // The key is cleared before every fire, so each tick starts with it free whatever an
        // earlier test or tick left behind.
        ClusterTickGuard.clear(PendingImportSchedulerListener.KV_TICK_KEY);
        NuxeoUtils.fireEvent(PendingImportSchedulerListener.EVENT_ID);
        // The assertions read reports as soon as tick returns, so it waits here through awaitIdle
        // from HostTestBase.
        awaitIdle();
    }

    @AfterEach
    void restore() {
        // Setting null makes later reads fall back to the config properties, as
        // SystemSettingsVocabTest checks, so no test inherits another's values.
        KEYS.forEach(k -> settings.set(k, null));
    }

    static Set<String> pendingIds() {
        // Returned as a set of ids so the test can diff the pending reports before and after a
        // tick.
        return session.query("SELECT * FROM limuImportReport WHERE ir:state = 'PENDING'").stream().map(DocumentModel::getId)
                .collect(Collectors.toSet());
    }

    static DocumentModel status() {
        return session.query("SELECT * FROM LimuImportStatus").get(0);
    }

    @Test
    void dispatchesPendingReportsUpToRunningMax() throws Exception {
        register("PISL-a.csv", "type,name,dc:title\nFile,pislA1,A\n");
        register("PISL-b.csv", "type,name,dc:title\nFile,pislB1,B\n");
        Set<String> pending = pendingIds();
        // Reports already active from other tests count against the limit. Passing this count plus
        // one leaves one slot: with 3 running, runningMax is 4 and one of the two new reports is
        // dispatched.
        long running = LimuImportReportAdapter.countNonStaleActiveImports(session, 60);
        // Taken before the tick, so the status's last update must be equal to or later than this
        // time.
        Calendar before = Calendar.getInstance();
        tick("true", String.valueOf(running + 1), "false");
        Set<String> left = pendingIds();
        // Dispatched means pending before the tick and no longer pending after it.
        List<String> dispatched = pending.stream().filter(id -> !left.contains(id)).toList();
        assertEquals(1, dispatched.size());
        DocumentModel report = session.getDocument(new org.nuxeo.ecm.core.api.IdRef(dispatched.get(0)));
        assertEquals("RUNNING", report.getPropertyValue("ir:state"));
        DocumentModel status = status();
        assertEquals("SUCCESS", status.getPropertyValue("limuimportstatus:PendingImportSchedulerListenerStatus"));
        assertTrue(!((Calendar) status.getPropertyValue("limuimportstatus:PendingImportSchedulerListenerLastUpdate")).before(before));
    }

    @Test
    void staleRunningReportIsResetAndDispatchedAgain() throws Exception {
        DocumentModel report = register("PISL-stale.csv", "type,name,dc:title\nFile,pislS1,A\nFile,pislS2,B\n");
        Calendar old = Calendar.getInstance();
        // The report is made to look RUNNING, with submission ended two hours ago and 1 line
        // submitted, so the stale check should treat it as stuck.
        old.add(Calendar.HOUR, -2);
        report.setPropertyValue("ir:state", "RUNNING");
        report.setPropertyValue("ir:submitEndTime", old);
        report.setPropertyValue("ir:totalSubmitted", 1L);
        session.saveDocument(report);
        // A limit of 1000 keeps the running cap from blocking the re-dispatch, so only the stale
        // check decides the outcome.
        tick("true", "1000", "true");
        report = reload(report);
        // RUNNING again shows it was reset and dispatched within one tick; the retry count of 1
        // and the note prove the reset happened.
        assertEquals("RUNNING", report.getPropertyValue("ir:state"));
        assertEquals(1L, report.getPropertyValue("ir:retryCount"));
        assertTrue(Arrays.stream((String[]) report.getPropertyValue("ir:notes")).anyMatch(n -> n.contains("Resetting to PENDING")));
        // Both CSV lines must end up as imported documents tagged with this report's id.
        assertEquals(2, session.query("SELECT * FROM Document WHERE ecm:mixinType = 'LimuImported' AND limuImported:reportId = '"
                + report.getId() + "'").size());
    }

    @Test
    void disabledListenerDispatchesNothing() throws Exception {
        DocumentModel report = register("PISL-off.csv", "type,name,dc:title\nFile,pislO1,A\n");
        // The limit is ample and stale checking is off, so only the enabled flag can stop
        // dispatch.
        tick("false", "1000", "false");
        assertEquals("PENDING", prop(report, "ir:state"));
    }
}
