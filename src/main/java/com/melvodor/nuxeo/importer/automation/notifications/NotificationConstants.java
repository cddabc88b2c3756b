/*
 * String names of the EMAIL and ERROR_LOG notification types, for code that compares type names as
 * text.
 */
package com.melvodor.nuxeo.importer.automation.notifications;

import com.melvodor.nuxeo.importer.object.enums.NotificationType;

public interface NotificationConstants {

	String NOTIFICATION_TYPE_EMAIL = NotificationType.EMAIL.toString();
	String NOTIFICATION_TYPE_ERROR_LOG = NotificationType.ERROR_LOG.toString();
}
