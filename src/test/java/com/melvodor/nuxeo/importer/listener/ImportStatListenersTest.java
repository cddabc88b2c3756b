/*
 * Tests two listeners driven by fired events, which capture the past hour's statistics snapshot
 * and send the daily notification mail. Each listener first checks an enable flag in the system
 * settings. A cluster tick guard, keyed by the listener's KV_TICK_KEY, keeps a repeated tick from
 * running it again within its rerun interval. Tests clear that tick before and after each run.
 * After firing an event, `awaitIdle` waits for the listener before results are read from
 * snapshots, the test mail server and the shared status document.
 */
package com.melvodor.nuxeo.importer.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.melvodor.nuxeo.HostTestBase;
import com.melvodor.nuxeo.importer.adapter.ImportStatSnapshotAdapter;
import com.melvodor.nuxeo.importer.adapter.LimuImportStatusAdapter;
import com.melvodor.nuxeo.importer.automation.util.ClusterTickGuard;
import com.melvodor.nuxeo.importer.object.PeriodDef;
import com.melvodor.nuxeo.utils.NuxeoUtils;
import com.melvodor.nuxeo.vocab.SystemSettingsVocab;

import java.util.Calendar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.standin.OutsideServers;

class ImportStatListenersTest extends HostTestBase {

    /**
     * One settings accessor shared by both tests; each test resets its flag to null when done.
     */
    private static final SystemSettingsVocab settings = new SystemSettingsVocab();

    /** Captures and the status document live under the importer's main folder, made by a registration. */
    @BeforeAll
    static void registerOnce() throws Exception {
        register("islt.csv", "type,name,dc:title\nFile,islt1,A\n");
    }

    /**
     * Returns the snapshot's computedAt in millis, or null when no HOURLY snapshot exists for that
     * period order.
     */
    private static Long computedAt(String order) {
        DocumentModel snap = ImportStatSnapshotAdapter.getPastSnapshot(session, "HOURLY", order);
        return snap == null ? null : ((Calendar) snap.getPropertyValue("stat:computedAt")).getTimeInMillis();
    }

    @Test
    void snapshotListenerCapturesThePastHourWhenEnabled() {
        String key = "nuxeo.stream.import.snapshots.enabled";
        Calendar pastHour = Calendar.getInstance();
        pastHour.add(Calendar.HOUR_OF_DAY, -1);
        // The listener captures the previous hour, so the expected snapshot is keyed by that
        // hour's period order.
        String order = new PeriodDef("HOURLY", pastHour).periodOrder;
        // Clears any tick left by another run so the guard does not block the first enabled
        // capture.
        ClusterTickGuard.clear(CaptureImportStatSnapshotListener.KV_TICK_KEY);
        try {
            settings.set(key, "false");
            Long before = computedAt(order);
            NuxeoUtils.fireEvent("captureImportStatSnapshotEvent");
            awaitIdle();
            // While disabled, computedAt stays what it was, whether null or an earlier capture.
            assertEquals(before, computedAt(order), "disabled: nothing captured");

            settings.set(key, "true");
            // Taken before firing, so a computedAt at or after it proves a new capture.
            long start = System.currentTimeMillis();
            NuxeoUtils.fireEvent("captureImportStatSnapshotEvent");
            awaitIdle();
            DocumentModel snap = ImportStatSnapshotAdapter.getPastSnapshot(session, "HOURLY", order);
            assertNotNull(snap, order);
            assertTrue(computedAt(order) >= start);
            assertEquals("CALCULATE", snap.getPropertyValue("stat:calcMode"));
            assertEquals("COMPLETED", snap.getPropertyValue("stat:status"));
            assertEquals("SUCCESS", LimuImportStatusAdapter.getSingletonAdapter(session).getDoc()
                    .getPropertyValue("limuimportstatus:CaptureImportStatSnapshotListenerStatus"));

            // the tick guard keeps a second tick from capturing again until the rerun interval passes
            Long first = computedAt(order);
            NuxeoUtils.fireEvent("captureImportStatSnapshotEvent");
            awaitIdle();
            // The second tick falls within the rerun interval, so computedAt stays unchanged.
            assertEquals(first, computedAt(order));
        } finally {
            settings.set(key, null);
            ClusterTickGuard.clear(CaptureImportStatSnapshotListener.KV_TICK_KEY);
        }
    }

    @Test
    void notificationListenerMailsTheDefaultRecipientsWhenEnabled() throws Exception {
        String key = "nuxeo.stream.import.notify.enabled";
        GreenMail mail = OutsideServers.smtp();
        mail.purgeEmailFromAllMailboxes();
        // Clears the tick so an earlier send cannot block this one.
        ClusterTickGuard.clear(SendDailyNotificationListener.KV_TICK_KEY);
        try {
            settings.set(key, "false");
            NuxeoUtils.fireEvent("sendDailyImportNotificationEvent");
            awaitIdle();
            assertEquals(0, mail.getReceivedMessages().length);

            settings.set(key, "true");
            NuxeoUtils.fireEvent("sendDailyImportNotificationEvent");
            awaitIdle();
            // default recipients: group nuxeoStreamImporterNotify (Administrator, user1) and the importer user
            assertTrue(mail.waitForIncomingEmail(5000, 2));
            // Two messages for the two default recipients named above.
            assertEquals(2, mail.getReceivedMessages().length);
            assertTrue(mail.getReceivedMessages()[0].getSubject().startsWith("Stream Importer Statistics"));
            assertEquals("SUCCESS", LimuImportStatusAdapter.getSingletonAdapter(session).getDoc()
                    .getPropertyValue("limuimportstatus:NotifyListenerStatus"));
        } finally {
            settings.set(key, null);
            ClusterTickGuard.clear(SendDailyNotificationListener.KV_TICK_KEY);
        }
    }
}
