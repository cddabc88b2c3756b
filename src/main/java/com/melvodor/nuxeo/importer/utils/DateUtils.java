/*
 * Converts between text timestamps, epoch milliseconds and Calendar objects for the importer.
 * Parsing goes through formatters held in ImporterConstants and keeps the instant, choosing only
 * which zone the resulting Calendar reports. Formatting converts the Calendar's instant to UTC,
 * the EST zone or the Calendar's own zone before applying a formatter. Null input gives null, or
 * an empty string for the helpers that take milliseconds as text.
 */
package com.melvodor.nuxeo.importer.utils;

import com.melvodor.nuxeo.importer.ImporterConstants;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import lombok.extern.log4j.Log4j2;

import org.nuxeo.ecm.core.api.NuxeoException;

@Log4j2
public class DateUtils {

    public static Calendar getCalendarForTZ(String time, TimeZone tz) {
        // The text must carry an offset; setTimeZone keeps the parsed instant and only changes the
        // zone the fields are read in.
        ZonedDateTime zdt = ZonedDateTime.parse(time, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        Calendar calendar = GregorianCalendar.from(zdt);
        calendar.setTimeZone(tz);
        return calendar;
    }

    public static Calendar currentUtcTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(ImporterConstants.TZ_UTC);
        return calendar;
    }

    public static Calendar currentTimeAtTZ(TimeZone tz) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(tz);
        return calendar;
    }

    public static Calendar parseNxqlDate(String dateStr) {
        return parseNxqlDate(dateStr, null);
    }

    public static Calendar parseNxqlDate(String dateStr, TimeZone zone) {
        if (dateStr == null) return null;
        try {
            TemporalAccessor parsed = ImporterConstants.DATE_TIME_FORMATTER_CSV_2_NXQL.parse(dateStr);
            // Text with an offset keeps it, and text without one is read as UTC. With no zone
            // given, the calendar reports the source offset, so input ending in +02:00 yields a
            // GMT+02:00 calendar for the same instant.
            ZoneOffset sourceOffset =
                    parsed.isSupported(ChronoField.OFFSET_SECONDS) ? ZoneOffset.from(parsed) : ZoneOffset.UTC;
            Instant instant = parsed.isSupported(ChronoField.OFFSET_SECONDS) ? OffsetDateTime.from(parsed).toInstant()
                    : LocalDateTime.from(parsed).toInstant(ZoneOffset.UTC);
            if (zone == null)
                zone = TimeZone.getTimeZone(sourceOffset);
            Calendar calendar = Calendar.getInstance(zone);
            calendar.setTimeInMillis(instant.toEpochMilli());
            return calendar;
        } catch (DateTimeException e) {
            throw new NuxeoException("String to date %s conversion with expected pattern %s failed".formatted(
                    dateStr, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"), e);
        }
    }

    public static String formatNxqlDate(Calendar calendar) {
        if (calendar == null) {
            return null;
        }
        // The result is always in UTC whatever zone the calendar carries, unlike isoTsAsStrWithMs,
        // which keeps the calendar's zone.
        return ImporterConstants.DATE_TIME_FORMATTER_ISO_MILLIS.format(calendar.toInstant().atZone(ZoneOffset.UTC));
    }

    public static final ZoneId ZONE_EST = TimeZone.getTimeZone("EST").toZoneId();

    public static String formatEasternDateTime(Calendar calendar) {
        if (calendar == null) {
            return null;
        }
        return ImporterConstants.DATE_TIME_FORMATTER_DT.format(calendar.toInstant().atZone(ZONE_EST));
    }

    public static String formatAsUtcDate(Calendar calendar) {
        if (calendar == null) {
            return null;
        }
        return ImporterConstants.DATE_TIME_FORMATTER_DATE_ONLY.format(calendar.toInstant().atZone(ZoneOffset.UTC));
    }

    public static String formatUnixTsAsDate(String value) {
        if (value == null) return "";
        long ts = Long.parseLong(value);
        // value is epoch milliseconds and non-numeric text throws NumberFormatException; the
        // result is shown in the JVM default zone that Calendar.getInstance uses.
        Calendar newC = Calendar.getInstance();
        newC.setTimeInMillis(ts);
        return ImporterConstants.DATE_TIME_FORMATTER_SECONDS.format(
                newC.toInstant().atZone(newC.getTimeZone().toZoneId()));
    }

    public static String expireAt(String value) {
        if (value == null) return "";
        long ts = Long.parseLong(value);
        long now = System.currentTimeMillis();
        // Whole seconds left until ts, clamped at 0: 1500 ms ahead gives "1 seconds", while 999 ms
        // ahead or any past time gives "expired".
        long expire = Math.max(0, ts - now) / 1000;
        if (expire == 0) return "expired";
        return expire + " seconds";
    }

    public static String isoTsAsStr(Calendar cal) {
        if (cal == null) return null;
        // The calendar's own zone is used, so the printed offset follows that zone rather than
        // UTC.
        return ImporterConstants.DATE_TIME_FORMATTER_ISO.format(cal.toInstant().atZone(cal.getTimeZone().toZoneId()));
    }

    public static String isoTsAsStrWithMs(Calendar cal) {
        if (cal == null) return null;
        return ImporterConstants.DATE_TIME_FORMATTER_ISO_MILLIS.format(
                cal.toInstant().atZone(cal.getTimeZone().toZoneId()));
    }

}
