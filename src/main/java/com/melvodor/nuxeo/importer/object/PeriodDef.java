/*
 * Describes one statistics period of a fixed granularity: a normalized [trueStart, trueEnd) window
 * aligned to an hour, day, locale week or month, and a custom range [periodStart, periodEnd) meant
 * to lie inside it. A sortable periodOrder string is built from trueStart. Every constructor
 * funnels into the three-argument one, which uppercases and validates the granularity, truncates
 * the start with calcTrueStart, extends it with calcTrueEnd and formats the order. The string
 * constructor goes the other way, rebuilding granularity and moment from an order string. The
 * custom range is not checked at construction; validatePeriod does that, and getDateRangePredicate
 * turns the true window into an NXQL filter.
 */
package com.melvodor.nuxeo.importer.object;

import com.melvodor.nuxeo.importer.object.enums.ImportStatGranularity;
import com.melvodor.nuxeo.importer.utils.DateUtils;

import java.util.Calendar;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.nuxeo.ecm.core.api.NuxeoException;

/**
 * Series of dynamic date parameters used throughout Stream Importer application to ensure consistent and 
 * reliable custom interval handling.  Constructors enable simplified time period specification.
 * 
 *  NOTE: The following date formats are used consistently throughout: 
 * 
 *  1. Period Order: Hierarchical identifying string for period elements 
 *  2. periodStart and periodEnd: custom date range of the period
 *  3. TrueStart and TrueEnd: Actual dates calculated to identify a single specific time period
 */
@Getter
public class PeriodDef {

    /** 
     * String used to consistently identify granularity and beginning of each period. 
     *    - Enables simple comparison and sorting 
     *    - Examples:
     *      - Y2025-M11 
     *      - Y2025-M11-W3 
     *      - Y2025-M11-D17
     *      - Y2025-M11-D17-H02 
    */
    public String periodOrder;

    /** See {@link ImportStatGranularity} for valid options. 
     *  NOTE: Periods of type WEEKLY by convention always start on the week's first day according to Locale.getDefault().
     */
    public String granularity;

    /** True start date that defines beginning of normalized period. Computed as reference moment aligned to monthly, weekly, daily, or hourly boundary */
    public Calendar trueStart;

    /** True end date that defines end of normalized period */
    public Calendar trueEnd;

    /** Start of the period's date range */
    @Setter
    public Calendar periodStart;

    /** End of the period's date range */
    @Setter
    public Calendar periodEnd;
   
    /** 
     * Convenience constructor, omitting explicit period boundaries to default to re-normalized true boundaries. 
     * @param periodOrder String representing period start datetime (e.g. "Y2025-M11-W3", "Y2025-M11-D25", "Y2025-M11-D25-H07")
     */
    public PeriodDef(String periodOrder) {
        // deriveGranularityFromOrder runs before parseMomentFromOrder, so an order with one part,
        // or five or more dash-separated parts, is rejected before any parsing. The null end makes
        // periodEnd equal trueEnd. Example: a three-part order whose last part is D07 gives DAILY,
        // midnight of day 7, and an end one day later.
        this(deriveGranularityFromOrder(periodOrder), parseMomentFromOrder(periodOrder), null);
    }

    /** 
     * Convenience constructor, omitting end date for a true period boundary. 
     * @param granularity One of: HOURLY, DAILY, WEEKLY, MONTHLY
     * @param periodStart Date used to identify period start, and always set true start date.
     */
    public PeriodDef(String granularity, Calendar periodStart) {
        // Equivalent to passing a null end, so periodEnd becomes trueEnd.
        this(granularity, periodStart, null);
    }

    /** 
     * Verify store granularity specifiction and ensure internally consistent dates.
     * @param granularity One of: HOURLY, DAILY, WEEKLY, MONTHLY
     * @param periodStart Date used to identify period start, and always set true start date.
     * @param periodEnd Date used to identify period end; defaults to the true end when null.
     */
    public PeriodDef(String granularity, Calendar periodStart, Calendar periodEnd) {
        // Captured once and used only when periodStart is null, which makes the period the one
        // containing the current moment.
        Calendar now = Calendar.getInstance();

        // Granularity defaults to HOURLY; a missing periodStart defaults to the current period
        this.granularity = StringUtils.isEmpty(granularity) ? ImportStatGranularity.HOURLY.name() : granularity.toUpperCase();
        // Runs after uppercasing, so lower-case input such as daily is accepted. An invalid value
        // throws before any date is computed.
        validateGranularity(this.granularity); 

        // 1. Compute raw calendar properties required for conversion to actual boundary dates
        this.periodStart = periodStart != null ? periodStart : calcTrueStart(this.granularity,now);
    
        // 2. Compute/conform actual boundary dates (used to compute period order string)
        trueStart = calcTrueStart(this.granularity, this.periodStart);
        // The end is derived from trueStart, not periodStart, so a custom start inside the period
        // does not move the natural boundary.
        trueEnd = calcTrueEnd(this.granularity, trueStart);
        // An explicit end is stored as given and is not compared with trueEnd here; validatePeriod
        // performs that check.
        this.periodEnd = periodEnd != null ? periodEnd : trueEnd;

        // 3. Compute period ordering
        periodOrder = computePeriodOrder(this.granularity, trueStart);
    }

    /** 
     * Verify valid granularity value specification. 
     * @param granularity One of: HOURLY, DAILY, WEEKLY, MONTHLY
     * @throws NuxeoException tagged with all valid values
     */
    protected void validateGranularity(String granularity) {
        // The exception message lists every accepted value returned by allValues.
        if (ImportStatGranularity.isValid(granularity) == false) {
            throw new NuxeoException("Invalid granularity value %s, expected %s"
                .formatted(granularity,ImportStatGranularity.allValues()));
        }
    }

    /**
     * Truncates the provided moment to the start of its period for the given granularity.
     * @return New Calendar instance with time components zeroed for specified granularity or lower
     */
    public static Calendar calcTrueStart(String granularity, Calendar moment) {
        // NOTE: Calendar is mutable: (1) .clone() copies component time values, and (2) any cal.set??() changes calendar.getTime();
        Calendar cal = (Calendar) moment.clone();

        // Always drop milliseconds and seconds
        cal.add(Calendar.MILLISECOND, -cal.get(Calendar.MILLISECOND));
        // Each field below the hour is removed by adding its negated value, working on the clone so
        // the caller's Calendar is not changed. Example: 14:37:52.120 loses 120 ms, then 52 s, then
        // 37 min further down, giving 14:00:00.000. The hour is set to 0, as subtracting hours
        // misses midnight on a daylight-saving day.
        cal.add(Calendar.SECOND, -cal.get(Calendar.SECOND));

        // Hourly: only minutes remain to be dropped
        ImportStatGranularity g = ImportStatGranularity.fromString(granularity);
        // HOURLY stops after the minutes. Every other granularity also zeroes minutes and hours
        // below, which reaches midnight.
        if (g == ImportStatGranularity.HOURLY) {
            cal.add(Calendar.MINUTE, -cal.get(Calendar.MINUTE));
            return cal;
        }   // else below hour granularity MUST be 0
        cal.add(Calendar.MINUTE, -cal.get(Calendar.MINUTE));
        cal.set(Calendar.HOUR_OF_DAY, 0);

        // Daily: time of day is now zero
        if (g == ImportStatGranularity.DAILY) {
            return cal;
        } // else below day granularity MUST be 0

        // Weekly: move the moment's true date to the beginning of its calendar week
        if (g == ImportStatGranularity.WEEKLY) {
            cal.getTime(); // Force recomputation of calendar fields before reading DAY_OF_WEEK
            int currentDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            int firstDayOfWeek = cal.getFirstDayOfWeek();
            // Counts the days since the week's first day; the +7 keeps the result non-negative.
            // Example: with Sunday (1) as first day and Wednesday (4) as current day, (4-1+7)%7 =
            // 3 days back. With Monday (2) first and Sunday (1) current, (1-2+7)%7 = 6 days back.
            // The resulting start may land in the previous month.
            int daysToSubtract = (currentDayOfWeek - firstDayOfWeek + 7) % 7;
            cal.add(Calendar.DAY_OF_MONTH, -daysToSubtract);
        } else {
            // Must be monthly
            cal.add(Calendar.DAY_OF_MONTH, (1 - cal.get(Calendar.DAY_OF_MONTH))); // move back to the first day of the month
        }
        // For MONTHLY, the else branch above shifted back by the day of month minus one. For
        // example, day 17 adds -16 to reach day 1, and the time is already midnight.
        return cal;
    }

    /** Computes (per granularity) the end of the period starting at a boundary from {@link PeriodDef#calcTrueStart}.
     * @param trueStartMoment Any true period boundary, one calculated by {@linkplain PeriodDef#calcTrueStart(String, Calendar)} 
     * @return Reported date that is actual true end date for the specified granularity for the provided moment.
     */
    public static Calendar calcTrueEnd(String granularity, Calendar trueStartMoment) {
        // NOTE: Calendar is mutable: (1) .clone() copies component time values, and (2) any cal.set??() changes calendar.getTime();
        Calendar cal = (Calendar) trueStartMoment.clone();

        // Add 1 time component to the specified granularity calendar field
        ImportStatGranularity g = ImportStatGranularity.fromString(granularity);
        // The increment is calendar-aware. MONTHLY adds one MONTH, so the window spans 28 to 31
        // days depending on the month, while WEEKLY adds exactly 7 days to the week start.
        switch (g) {
            case HOURLY:
                cal.add(Calendar.HOUR_OF_DAY, 1);
                break;

            case DAILY:
                cal.add(Calendar.DAY_OF_MONTH, 1);
                break;

            case WEEKLY:
                cal.add(Calendar.DAY_OF_MONTH, 7);
                break;

            case MONTHLY:
                cal.add(Calendar.MONTH, 1);
                break;

            // Any other value leaves the clone equal to the start, giving a zero-length period.
            default:
                break;
        }

        return cal;
    }

    /**
     * Compares against periodEnd rather than trueEnd, so a shortened custom range counts as
     * finished earlier than its natural window.
     */
    public boolean isPeriodFinished() {
        return Calendar.getInstance().before(this.periodEnd) ==  false; // true if periodEnd <= now
    }

    /** Validate that periodStart and periodEnd are properly establish and internally consistent.
     *  @throws NuxeoException on all boundary violations
     */
    public void validatePeriod() throws NuxeoException {
        // Equal start and end are rejected, as are reversed ones. Only when the order is correct
        // is the range checked against the natural window. Touching the true bounds is allowed
        // because before and after are strict comparisons.
        if (periodStart.before(periodEnd) == false) {
            throw new NuxeoException("periodStart must be before periodEnd for period %s".formatted(periodOrder));
        } else if (periodStart.before(trueStart) || periodEnd.after(trueEnd)) {
            throw new NuxeoException("Period [%s, %s] falls outside the natural %s boundary [%s, %s] for period %s"
                .formatted(DateUtils.formatNxqlDate(periodStart),DateUtils.formatNxqlDate(periodEnd),granularity,
                 DateUtils.formatNxqlDate(trueStart),DateUtils.formatNxqlDate(trueEnd),
                 periodOrder));
        }
    }

    /** Constructs (per granularity) a hierarchically sortable period record/doc identifier from {@link PeriodDef#calcTrueStart}.
     *      - Y2025-M11 
     *      - Y2025-M11-W3 
     *      - Y2025-M11-D17
     *      - Y2025-M11-D17-H02 
     */
    public static String computePeriodOrder(String granularity, Calendar trueStart) {
        ImportStatGranularity g = ImportStatGranularity.fromString(granularity);

        // All fields are read from trueStart, so a WEEKLY start that fell back into the previous
        // month yields that month's year and month.
        int year = trueStart.get(Calendar.YEAR);
        int month = trueStart.get(Calendar.MONTH) + 1; // Calendar.MONTH is 0-based, so add 1
        int day = trueStart.get(Calendar.DAY_OF_MONTH);
        int hour = trueStart.get(Calendar.HOUR_OF_DAY);

        // "Y2025-M11" - year and month always required 
        StringBuilder sb = new StringBuilder(String.format("Y%04d-M%02d", year, month));

        // Append the components required by the granularity
        if (g == ImportStatGranularity.MONTHLY) {
            // MONTHLY stops at year and month, both zero-padded by %04d and %02d; for example,
            // month 3 is written M03.
            return sb.toString();
        } 
        if (g == ImportStatGranularity.WEEKLY) {
            // WEEK_OF_MONTH depends on the default locale's first day of week and its minimal days
            // in the first week, so the same week can be numbered differently under another
            // locale. The week number is not zero-padded.
            int weekOfMonth = trueStart.get(Calendar.WEEK_OF_MONTH); // (e.g., 1-5)
            // Appends "-W3"
            return sb.append(String.format("-W%d", weekOfMonth)).toString();
        }
        // Append "-D<computed day of cal month>"
        sb.append(String.format("-D%02d", day));
        // Day and hour are zero-padded to two digits: day 7 gives -D07 and hour 2 gives -H02.
        // Because of this, strings of one granularity sort lexically in time order.
        if (g == ImportStatGranularity.DAILY) {
            return sb.toString();
        }
        // HOURLY reaches this point and appends the 0 to 23 HOUR_OF_DAY after the day.
        sb.append(String.format("-H%02d", hour));
        return sb.toString();
    }

    /**
     * @param periodOrder String containing one of the following forms:
     *          1. "Y2024-M10"
     *          2. "Y2024-M10-W2" - W for "Week" 
     *          3. "Y2024-M10-D07"
     *          4. "Y2024-M10-D07-H07"
     * @return Determined granularity type based on length of periodOrder object path. 
     * @throws NuxeoException if unable to determine granularity corresponding to path depth level
     */
    public static String deriveGranularityFromOrder(String periodOrder) {
        // The granularity is chosen by the number of dash-separated parts alone, so the letters in
        // the first two parts are never examined.
        String[] parts = periodOrder.split("-");
        String granularity;
        switch (parts.length) {
            case 2:
                // "Y2024-M10"
                granularity = ImportStatGranularity.MONTHLY.name();
                break;
            case 3:
                // "Y2024-M10-W2" - W for "Week"
                granularity = parts[2].startsWith("W") ? ImportStatGranularity.WEEKLY.name() : ImportStatGranularity.DAILY.name();
                break;
            case 4:
                // "Y2024-M10-D07-H07"
                granularity = ImportStatGranularity.HOURLY.name();
                break;
            default:
                // An order with one part, or with five or more parts, throws.
                throw new NuxeoException("Unable to derive granularity from periodOrder: " + periodOrder);
        }
        return granularity;
    }

    /**
     * @param periodOrder String containing one of the following forms:
     *          1. "Y2024-M10"
     *          2. "Y2024-M10-W2" - W for "Week" 
     *          3. "Y2024-M10-D07"
     *          4. "Y2024-M10-D07-H07"
     * @return Calendar instance populated per input.  
     */
    public static Calendar parseMomentFromOrder(String periodOrder) {
        // Each part's leading letter is dropped with substring(1) without being checked. A
        // non-numeric remainder makes Integer.parseInt throw NumberFormatException.
        String[] parts = periodOrder.split("-");

        Calendar cal = Calendar.getInstance();
        // clear() leaves the hour, minute, second and millisecond at zero instead of the current
        // time.
        cal.clear();

        // Set common month and year properties
        cal.set(Calendar.YEAR, Integer.parseInt(parts[0].substring(1)));
        cal.set(Calendar.MONTH, Integer.parseInt(parts[1].substring(1)) - 1); // Month is 0-based

        // period string elements:
        // 1. Y2024-M10
        if (parts.length == 2) {
            // Monthly orders resolve to midnight of day 1.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            return cal;
        } 
        // 2. "Y2024-M10-W2" - W for "Week" and this use the default week calendar ordering for week 
        if (parts.length == 3 && parts[2].startsWith("W")) {
            cal.set(Calendar.WEEK_OF_MONTH, Integer.parseInt(parts[2].substring(1)));
            // With DAY_OF_MONTH unset, the calendar resolves the date from WEEK_OF_MONTH and
            // DAY_OF_WEEK. This gives the first day of that locale week, which for an early week
            // can fall before day 1 of the month.
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
            return cal;
        } 
        // 3. "Y2024-M10-D07" - period has at least 3 elements, both cases include day
        cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(parts[2].substring(1)));
        // Daily orders stop at midnight of the given day.
        if (parts.length == 3) {
            return cal;
        } 
        // 4. "Y2024-M10-D07-H07" - hourly
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[3].substring(1)));
        // Hourly orders carry the day and the hour, with minutes and below left at zero. Parts
        // after the fourth are never read here.
        return cal;
    }

    /** @return Duration used for reporting rate in seconds*/
    public long durationInSeconds() {
        // Measured over the true window, not the custom range. HOURLY gives 3600, DAILY normally
        // 86400 and WEEKLY 604800, while MONTHLY varies; for example, a 30-day month gives
        // 2,592,000.
        return (trueEnd.getTimeInMillis() - trueStart.getTimeInMillis())/1000L;
    }

    /**
     * @return Start of the hour that lies {@code addHours} hours from now
     */
    public static Calendar nextHourStart(int addHours) {
        // Example: at 14:37 with addHours 2, the moment becomes 16:37 and is truncated to 16:00.
        // addHours 0 gives the start of the current hour, and negative values go back.
        Calendar nextHour = Calendar.getInstance();
        nextHour.add(Calendar.HOUR_OF_DAY, addHours);
        // truncate according to normal hourly period boundary
        PeriodDef periodDef = new PeriodDef(ImportStatGranularity.HOURLY.name(), nextHour, null);
        return periodDef.getTrueStart();
    }

    /** Convenience accessor for additional predicates appended to base query in order to restrict to the specific period. */
    public String getDateRangePredicate(String property) {
        // The window is half-open on the true bounds: a record at exactly trueEnd falls in the
        // next period, and the custom periodStart and periodEnd are ignored. The leading AND means
        // the text is appended to a query that already has a condition. The property is inserted
        // as given.
        return (" AND " + property + " >= TIMESTAMP '%s' AND " + property + "< TIMESTAMP '%s' ")
            .formatted(DateUtils.formatNxqlDate(trueStart), 
              DateUtils.formatNxqlDate(trueEnd));
    }
}
