/*
 * Checks that the scheduled reconcile event completes a RUNNING import report only while the
 * auto-reconcile setting is true. The CSV has one valid row and one row of an unknown type, so the
 * completed report should count one success and one error. The reconcile listener status should
 * read SUCCESS, and the setting is cleared in finally.
 */
package com.melvodor.nuxeo.importer.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melvodor.nuxeo.HostTestBase;
import com.melvodor.nuxeo.importer.adapter.LimuImportStatusAdapter;
import com.melvodor.nuxeo.importer.automation.util.ClusterTickGuard;
import com.melvodor.nuxeo.utils.NuxeoUtils;
import com.melvodor.nuxeo.vocab.SystemSettingsVocab;

import org.junit.jupiter.api.Test;
import org.nuxeo.ecm.core.api.DocumentModel;

/** Reconcile-all through the scheduled event: reconcileImportEvent -> ReconcileCsvImportListener -> ReconcileAll. */
class ReconcileCsvImportListenerTest extends HostTestBase {

    /**
     * Toggled inside the test and reset to null in finally, so config defaults apply to later
     * tests.
     */
    static final String KEY = "nuxeo.stream.import.auto.reconcile.enabled";

    static void tick() {
        // Cleared before each fire because the test ticks twice in a row.
        ClusterTickGuard.clear(ReconcileCsvImportListener.KV_TICK_KEY);
        NuxeoUtils.fireEvent(ReconcileCsvImportListener.EVENT_ID);
        awaitIdle();
    }

    @Test
    void reconcileEventCompletesRunningReportsOnlyWhenEnabled() throws Exception {
        DocumentModel report = importCsv("rcl-1.csv", "type,name,dc:title\nFile,rcl-1a,A\nNoSuchType,rcl-1b,B\n");
        SystemSettingsVocab settings = new SystemSettingsVocab();
        try {
            settings.set(KEY, "false");
            tick();
            // With the setting false, the tick must leave the report untouched.
            assertEquals("RUNNING", prop(report, "ir:state"));
            settings.set(KEY, "true");
            tick();
            assertEquals("COMPLETED", prop(report, "ir:state"));
            assertEquals(1L, prop(report, "ir:totalSuccessful"));
            assertEquals(1L, prop(report, "ir:totalErrors"));
            assertEquals("SUCCESS", LimuImportStatusAdapter.getSingletonAdapter(session).getReconcileListenerStatus());
        } finally {
            settings.set(KEY, null);
        }
    }
}
