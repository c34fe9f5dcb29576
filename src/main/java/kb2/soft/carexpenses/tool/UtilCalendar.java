/*
 * Converts between yyyymmdd ints and Calendars at midnight in the default time zone. Day
 * differences are computed through UTC day numbers, so a daylight-saving change can't shift the
 * result by an hour and break the division into whole days.
 */
package kb2.soft.carexpenses.tool;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Dates are kept as yyyymmdd ints (20240131) in the database and the export files.
 */
public class UtilCalendar {

    /** yyyymmdd -> a calendar at midnight of that day. */
    public static Calendar getDate(int date) {
        // Example: 20240131 gives day 31, month 0 (January), year 2024.
        return setDate(date % 100, date / 100 % 100 - 1, date / 10000);
    }

    /** The calendar's day as yyyymmdd. */
    public static int getDate(Calendar cal) {
        return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
    }

    /** month is zero-based (0 = January), as DatePickerDialog gives it. */
    public static Calendar setDate(int day, int month, int year) {
        Calendar cal = Calendar.getInstance();
        // clear() drops the current time of day that getInstance() filled in, leaving midnight.
        cal.clear();
        cal.set(year, month, day);
        return cal;
    }

    /** Days from the first date to the second (negative when the second is earlier). */
    public static int CalcDayDiff(int first, int second) {
        return (int) (epochDay(second) - epochDay(first));
    }

    public static int CalcDayDiff(Calendar first, Calendar second) {
        return CalcDayDiff(getDate(first), getDate(second));
    }

    private static long epochDay(int date) {
        // UTC has no daylight saving, so every day is exactly 86400000 ms; for example, 20240228
        // to 20240301 gives 2 because 2024 is a leap year.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(date / 10000, date / 100 % 100 - 1, date % 100);
        return utc.getTimeInMillis() / 86400000L;
    }
}
