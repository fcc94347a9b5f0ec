package com.galvedex.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Day arithmetic for billing periods, usage days and trials. A billing period runs from the start
 * of its first day ({@link #truncate(Date)}) to the last instant of its last day
 * ({@link #setMaxTime(Date)}), and day counts are inclusive of both ends. All calculations use the
 * default time zone.
 */
public class DateUtils {

    private static Logger logger = Logger.getLogger(DateUtils.class);

    /**
     * 86,400,000 ms, a standard day. A day that gains or loses an hour to daylight saving is 25 or
     * 23 hours long, and daysBetween rounds that back to one day.
     */
    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    private DateUtils() {
    }

    /**
     * The start (00:00:00.000) of the given day.
     */
    public static Date truncate(Date date) {
        // Each call builds its own Calendar in the default time zone, so concurrent calls share no
        // state.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The last instant (23:59:59.999) of the given day; null stays null.
     */
    public static Date setMaxTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * The same time of day, one calendar day earlier.
     */
    public static Date minusOneDay(Date date) {
        return addDays(date, -1);
    }

    /**
     * The same time of day, one calendar day later.
     */
    public static Date addOneDay(Date date) {
        return addDays(date, 1);
    }

    /**
     * The date the given number of calendar months later; a day that the target month lacks
     * becomes its last day (January 31 plus one month is February 28 or 29).
     */
    public static Date addMonths(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Negative months go back. The same clamping applies: March 31 minus one month is the last
        // day of February.
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }

    /**
     * The number of calendar days the two dates span, counting both, whichever comes first: the
     * 11th to the 31st gives 21, and so does the 31st to the 11th; the same day gives 1.
     */
    public static int getDifferenceInDaysInclusive(Date date1, Date date2) {
        return Math.abs(daysBetween(date1, date2)) + 1;
    }

    /**
     * The calendar days from the first date to the second, counting both when the second is on or
     * after the first: today to today gives 1, today to tomorrow 2, today to yesterday 0. So a
     * result of 0 or less means the second date is already past.
     */
    public static int getDaysBetweenDatesInclusive(Date from, Date to) {
        return daysBetween(from, to) + 1;
    }

    /**
     * True when both dates fall on the same calendar day.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        return daysBetween(date1, date2) == 0;
    }

    /**
     * The date as yyyyMMdd, as used in export file names.
     */
    public static String getSimpleDateString(Date date) {
        // A new SimpleDateFormat per call, since one instance must not be shared across threads.
        return new SimpleDateFormat("yyyyMMdd").format(date);
    }

    /**
     * Parses the value with the given SimpleDateFormat pattern; a value that does not parse gives
     * null.
     */
    public static Date parseDate(String format, String value) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format);
            // Strict parsing: day 31 in a 30-day month is rejected instead of rolling into the
            // next month.
            dateFormat.setLenient(false);
            // parse needs only the start of the value to match, so trailing text is ignored. A
            // null value or pattern throws instead of giving null.
            return dateFormat.parse(value);
        } catch (ParseException e) {
            logger.error("Cannot parse date " + value + " with format " + format, e);
            return null;
        }
    }

    private static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * Calendar days from the first date's day to the second's, negative when the second is
     * earlier. Rounding absorbs the hour a daylight saving change adds or removes.
     */
    private static int daysBetween(Date from, Date to) {
        // Both ends are truncated first, so time of day does not count: 23:59 and 00:01 of the
        // next day are 1 day apart.
        return (int) Math.round((truncate(to).getTime() - truncate(from).getTime()) / (double) MILLIS_PER_DAY);
    }
}
