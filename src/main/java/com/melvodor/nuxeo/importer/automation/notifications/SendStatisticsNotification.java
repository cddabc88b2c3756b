/*
 * Automation operation that builds a text table of hourly import statistics for the last
 * periodHours hours and forwards it to the "StreamImporter.NotifyUsers" operation. The report blob
 * is built first; the recipients come from system settings, and a subject stamped with the current
 * hour is added. The same report, as a string, is returned in a Response with the parameters used.
 */
package com.melvodor.nuxeo.importer.automation.notifications;

import com.google.common.collect.ImmutableMap;
import com.melvodor.nuxeo.CoreUtils;
import com.melvodor.nuxeo.importer.ImporterConstants;
import com.melvodor.nuxeo.importer.adapter.ImportStatSnapshotAdapter;
import com.melvodor.nuxeo.importer.automation.notifications.format.ReportFormater;
import com.melvodor.nuxeo.importer.automation.notifications.format.TextTableRenderer;
import com.melvodor.nuxeo.importer.object.PeriodDef;
import com.melvodor.nuxeo.importer.object.enums.ImportStatGranularity;
import com.melvodor.nuxeo.importer.object.enums.NotificationType;
import com.melvodor.nuxeo.importer.object.enums.ReportFormat;
import com.melvodor.nuxeo.importer.utils.DateUtils;
import com.melvodor.nuxeo.importer.utils.ImporterUtils;
import com.melvodor.nuxeo.vocab.SystemSettingsVocab;

import java.util.Calendar;

import lombok.Data;
import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModelList;

@Log4j2
@Operation(id = SendStatisticsNotification.ID, category = "Services", label = "Send users any kind of notification", description = "Send a notification of how many documents being created in the given time period")
public class SendStatisticsNotification {

	public static final String ID = "StreamImporter.SendStatisticsNotification";
	
	
	public static final String PARAM_PERIOD_HOURS = "periodHours";

	@Context
	protected CoreSession session;

	/**
	 * Defaults to 24 when the caller omits it; an explicit null makes periodHours.intValue() in
	 * generateReport throw NullPointerException.
	 */
	@Param(name = PARAM_PERIOD_HOURS, required = false, description = "How many hours past to include", alias = "period")
	public Integer periodHours = 24;

	public static final String PARAM_NOTIFICATION_TYPE = "notificationType";

	/**
	 * The listed values are only offered as choices; the string is passed on to NotifyUsers
	 * unchecked.
	 */
	@Param(name = PARAM_NOTIFICATION_TYPE, required = false, description = "Notification type. One of [EMAIL,ERROR_LOG]", values = {
			"EMAIL", "ERROR_LOG" }, alias = "type")
	public String notificationType = NotificationType.EMAIL.toString();

	public static final String PARAM_FORMAT = "format";

	/**
	 * Echoed back in the Response only; generateReport always renders a text table whatever value
	 * is given.
	 */
	@Param(name = "format", required = false, description = "Report format. One of [TEXT,HTML,PDF,CSV]",
			values = { "TEXT", "HTML", "PDF", "CSV" })
	public String format = ReportFormat.TEXT.toString();
	
	@Data
	public static final class Response {
		@NonNull
		public Integer periodHours;
		@NonNull
		public String notificationType;
		@NonNull
		public String recipients;
		@NonNull
		public String format;
		public String report;
		public int status = javax.ws.rs.core.Response.Status.OK.getStatusCode();

	}

	@OperationMethod
	public Response run() {
		log.debug("Send stream imported statistics notification {} for period of {} hours", notificationType, periodHours);

		// Generate Blob
		Blob blob = generateReport();

		// Recipients
		SystemSettingsVocab systemSettingsVocab = new SystemSettingsVocab();
		// A missing setting falls back to the default recipients in ImporterConstants.
		String recipients = systemSettingsVocab.getProperty(
				"nuxeo.stream.import.notify.recipients", 
				ImporterConstants.VOCAB_CONFIG_DEFAULT_STREAM_IMPORT_NOTIFY_RECIPIENTS);

		Response r = new Response(periodHours, notificationType, recipients, format);
		r.setReport(ImporterUtils.blobToString(blob));


		// The timestamp comes from the current time at hourly granularity. With periodHours 24,
		// the subject reads "Stream Importer Statistics <ts>  (24 Hours)".
		String ts = DateUtils.formatEasternDateTime(
				PeriodDef.calcTrueStart(ImportStatGranularity.HOURLY.toString(), Calendar.getInstance()));
		String subject = "Stream Importer Statistics %s  (%d Hours)".formatted(ts, periodHours);

		log.info("Sending stream imported statistics notification {} for period of {} hours to {}. Blob type {}, length {}",
				notificationType, periodHours, recipients, blob.getMimeType(), blob.getLength());

		// Delivery is delegated by operation id with the blob as input. Parameters are passed as
		// alternating name/value pairs, so keep them paired when adding one.
		CoreUtils.callOperation(session, "StreamImporter.NotifyUsers", blob, 
				new Object[] { 
						"recipients", recipients,
						"notificationType", notificationType, 
						"subject", subject
				});
		log.info("DONE");
		return r;

	}

	protected Blob generateReport() {

		ReportFormater textFormatter = new ReportFormater();

		// Hourly snapshot documents for the window are fetched, then rendered by the text table
		// renderer with a totals row enabled through the FLAG_WITH_TOTALS option.
		DocumentModelList snapshots = ImportStatSnapshotAdapter.getHourlySnapshots(session, periodHours);
		return textFormatter.format(
				snapshots, 
				periodHours.intValue(), 
				new TextTableRenderer(),
				ImmutableMap.of(
						"FLAG_WITH_TOTALS", true));
	}
}
