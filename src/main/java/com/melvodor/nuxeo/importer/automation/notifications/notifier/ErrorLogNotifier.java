/*
 * Sends the notification to the error log instead of delivering it. The recipients, the subject
 * and the blob bytes are decoded with the platform default charset. SneakyThrows lets checked
 * exceptions from getByteArray pass undeclared.
 */
package com.melvodor.nuxeo.importer.automation.notifications.notifier;

import lombok.SneakyThrows;
import lombok.extern.log4j.Log4j2;

import org.nuxeo.ecm.core.api.Blob;

@Log4j2
public class ErrorLogNotifier extends Notifier {

    @Override
    @SneakyThrows
    public void send(Blob blob, String recipients, String subject) {
        log.error("\n" +
                "recipients: " + recipients + "\n" +
                "subject: " + subject + "\n" +
                new String(blob.getByteArray()));
    }

}
