/*
 * Base type for notification channels. Each subclass delivers a rendered report blob to a
 * recipients string under a subject and decides how that string is read.
 */
package com.melvodor.nuxeo.importer.automation.notifications.notifier;

import org.nuxeo.ecm.core.api.Blob;

public abstract class  Notifier {

    /**
     * Main method for notification send
     *
     * @param blob       report results
     * @param recipients recipients list
     * @param subject    notification subject
     */
    public abstract void send(Blob blob, String recipients, String subject);

}
