/*
 * Automation operation that delivers a report blob through the notifier of the given notification
 * type (EMAIL or ERROR_LOG, any case) to the recipients, under the subject. The blob is returned
 * unchanged.
 */
package com.melvodor.nuxeo.importer.automation.notifications;

import com.melvodor.nuxeo.importer.automation.notifications.notifier.NotifierFactory;
import com.melvodor.nuxeo.importer.object.enums.NotificationType;

import lombok.extern.log4j.Log4j2;

import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.core.api.Blob;

@Log4j2
@Operation(id = NotifyUsers.ID, category = "Services", label = "Notify users", description = "Sends the input blob to the recipients by the given notification type")
public class NotifyUsers {

	public static final String ID = "StreamImporter.NotifyUsers";

	@Param(name = "recipients", required = false)
	protected String recipients;

	@Param(name = "notificationType", required = false)
	protected String notificationType = NotificationType.EMAIL.toString();

	@Param(name = "subject", required = false)
	protected String subject;

	@OperationMethod
	public Blob run(Blob blob) {
		log.debug("Notify {} by {}: {}", recipients, notificationType, subject);
		new NotifierFactory().getNotifier(NotificationType.fromString(notificationType)).send(blob, recipients, subject);
		return blob;
	}
}
