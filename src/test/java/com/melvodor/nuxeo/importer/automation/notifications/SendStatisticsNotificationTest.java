/*
 * Tests the statistics notification, which builds a text table of hourly import snapshots over a
 * period and mails it to users and group members, and checks that NotifyUsers rejects an empty
 * recipient list. Mail goes to a test SMTP server that is purged first, so message counts only
 * reflect this test. Recipients come from a system setting that is cleared in `finally`.
 */
package com.melvodor.nuxeo.importer.automation.notifications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.melvodor.nuxeo.HostTestBase;
import com.melvodor.nuxeo.vocab.SystemSettingsVocab;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.impl.blob.StringBlob;
import org.nuxeo.standin.OutsideServers;

class SendStatisticsNotificationTest extends HostTestBase {

    /**
     * Setting that holds a comma-separated list of user and group names to notify.
     */
    private static final String RECIPIENTS = "nuxeo.stream.import.notify.recipients";

    @Test
    void mailsTheHourlyTableToUsersAndGroupMembersInBcc() throws Exception {
        importCsv("ssnt.csv", "type,name,dc:title\nFile,ssnt1,A\nFile,ssnt2,B\n");
        // Importing two files, then capturing the current hour, guarantees the table has a row for
        // this hour with at least 2 created documents.
        DocumentModel hour = (DocumentModel) run("StreamImporter.CaptureSnapshot", null, "granularity", "HOURLY",
                "periodStart", Calendar.getInstance());
        GreenMail mail = OutsideServers.smtp();
        mail.purgeEmailFromAllMailboxes();
        SystemSettingsVocab settings = new SystemSettingsVocab();
        // "members" is a group, so its members are mailed as well as the named user.
        settings.set(RECIPIENTS, "Administrator, members");
        SendStatisticsNotification.Response r;
        try {
            r = (SendStatisticsNotification.Response) run(SendStatisticsNotification.ID, null, "periodHours", 24,
                    "notificationType", "EMAIL");
        } finally {
            settings.set(RECIPIENTS, null);
        }
        assertEquals("Administrator, members", r.getRecipients());

        // the table: one row per hourly snapshot of the last 24 hours, then a TOTAL row summing them
        List<String> lines = r.getReport().lines().toList();
        // The table starts with a header line beginning "Period", and each data row begins with
        // its snapshot's period order.
        assertTrue(lines.getFirst().startsWith("Period"), r.getReport());
        assertTrue(lines.stream().anyMatch(l -> l.startsWith((String) hour.getPropertyValue("stat:periodOrder"))), r.getReport());
        String[] total = cells(lines.getLast());
        assertEquals("TOTAL", total[0]);
        // Rows lie between the first two lines and the final TOTAL row. In each row the created
        // count is the third cell from the end, and the sum of those cells must equal the TOTAL
        // row's cell in the same position.
        long created = lines.subList(2, lines.size() - 1).stream().mapToLong(l -> Long.parseLong(cells(l)[cells(l).length - 3])).sum();
        assertTrue(created >= 2, r.getReport());
        assertEquals(created, Long.parseLong(total[total.length - 3]));

        // one copy per recipient: Administrator named, user1 only through the group "members"; both hidden in bcc
        assertTrue(mail.waitForIncomingEmail(5000, 2));
        assertEquals(2, mail.getReceivedMessages().length);
        for (String address : List.of("admin@example.com", "user1@example.com")) {
            MimeMessage m = mail.findReceivedMessages(u -> address.equals(u.getEmail()), x -> true).findFirst().orElseThrow();
            // Each copy shows the Administrator address as both To and From, so the real
            // recipients are only in bcc.
            assertEquals("[admin@example.com]", Arrays.toString(m.getRecipients(Message.RecipientType.TO)));
            assertEquals("[admin@example.com]", Arrays.toString(m.getFrom()));
            assertTrue(m.getSubject().startsWith("Stream Importer Statistics") && m.getSubject().endsWith("(24 Hours)"), m.getSubject());
            // The mail body matches the returned report once CRLF line endings become LF and
            // trailing whitespace is stripped.
            assertEquals(r.getReport().replace("\r\n", "\n").stripTrailing(), m.getContent().toString().replace("\r\n", "\n").stripTrailing());
        }
    }

    @Test
    void errorLogMailsNothingAndEmptyRecipientsFail() throws Exception {
        GreenMail mail = OutsideServers.smtp();
        mail.purgeEmailFromAllMailboxes();
        // ERROR_LOG builds the report with the default 24-hour period and sends no mail.
        var r = (SendStatisticsNotification.Response) run(SendStatisticsNotification.ID, null, "notificationType", "ERROR_LOG");
        assertEquals(24, r.getPeriodHours());
        assertTrue(r.getReport().startsWith("Period"), r.getReport());
        assertEquals(0, mail.getReceivedMessages().length);

        Exception e = assertThrows(Exception.class, () -> run(NotifyUsers.ID, new StringBlob("x"), "recipients", "",
                "notificationType", "EMAIL", "subject", "s"));
        String messages = "";
        // The message may be wrapped in other exceptions, so every cause's message is joined
        // before searching for the text.
        for (Throwable t = e; t != null; t = t.getCause()) {
            messages += t.getMessage() + " | ";
        }
        assertTrue(messages.contains("Empty recipients list"), messages);
        assertEquals(0, mail.getReceivedMessages().length);
    }

    /**
     * Splits a trimmed row on runs of whitespace, so "TOTAL  3  1" gives ["TOTAL", "3", "1"]; a
     * cell can never contain a space.
     */
    private static String[] cells(String line) {
        return line.trim().split("\\s+");
    }
}
