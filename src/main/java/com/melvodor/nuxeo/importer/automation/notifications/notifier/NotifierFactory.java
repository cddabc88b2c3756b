/*
 * Maps a NotificationType to a new Notifier on every call. EMAIL gets EmailNotifier, while
 * ERROR_LOG and every other type get ErrorLogNotifier.
 */
package com.melvodor.nuxeo.importer.automation.notifications.notifier;

import com.melvodor.nuxeo.importer.object.enums.NotificationType;

public class NotifierFactory {

    /**
     * Factory for getting desired notifier by {@param type}
     *
     * @param type notification type
     * @return notifier object
     */
    public Notifier getNotifier(NotificationType type) {

        Notifier notifier;

        // A null type throws NullPointerException from the enum switch before any case is chosen.
        switch (type) {
            case EMAIL -> notifier = new EmailNotifier();
            case ERROR_LOG -> notifier = new ErrorLogNotifier();
            default -> notifier = new ErrorLogNotifier();
        }

        return notifier;
    }

}
