/*
 * Unit tests for the date and number helpers in UtilCalendar and UtilString: yyyymmdd dates and
 * their Calendar forms, display formats, rounding with separators, parsing that gives 0 on bad
 * input, and the tab-separated fields of the export.
 */
package kb2.soft.carexpenses.tool;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class UtilHelpersTest {

    @Test
    public void datesRoundTripAndCountDays() {
        // 20240229 tests a leap day; Calendar's month is 0-based, so February is 1, not 2.
        Calendar cal = UtilCalendar.getDate(20240229);
        assertEquals(2024, cal.get(Calendar.YEAR));
        assertEquals(Calendar.FEBRUARY, cal.get(Calendar.MONTH));
        assertEquals(29, cal.get(Calendar.DAY_OF_MONTH));
        assertEquals(20240229, UtilCalendar.getDate(cal));
        // setDate takes day, 0-based month and year, so 11 gives December.
        assertEquals(20241231, UtilCalendar.getDate(UtilCalendar.setDate(31, 11, 2024)));
        // 2024 is a leap year, so the year counts 366 days; the next line shows a later start
        // gives a negative count.
        assertEquals(366, UtilCalendar.CalcDayDiff(20240101, 20250101));
        assertEquals(-1, UtilCalendar.CalcDayDiff(UtilCalendar.getDate(20240301), UtilCalendar.getDate(20240229)));
        // across a daylight-saving change the count stays whole
        assertEquals(31, UtilCalendar.CalcDayDiff(20240315, 20240415));
    }

    @Test
    public void datesFormatByTheSetting() {
        // Format 0 is day-month-year, 1 month-day-year and 2 year-month-day, each joined by the
        // given separator.
        assertEquals("05.03.2024", UtilString.DateFormat(20240305, 0, "."));
        assertEquals("03/05/2024", UtilString.DateFormat(20240305, 1, "/"));
        assertEquals("2024-03-05", UtilString.DateFormat(UtilCalendar.getDate(20240305), 2, "-"));
    }

    @Test
    public void numbersRoundWithSeparators() {
        // Arguments are value, decimals, decimal separator and thousands separator; halves round
        // away from zero, as 2.675 and -999.5 show.
        assertEquals("1 234 567,50", UtilString.FloatFormatString(1234567.5f, 2, ",", " "));
        assertEquals("1 234,57", UtilString.FloatFormatString(1234.567f, 2, ",", " "));
        assertEquals("2.68", UtilString.FloatFormatString(2.675f, 2, ".", ""));
        assertEquals("-1,000", UtilString.FloatFormatString(-999.5f, 0, ".", ","));
        assertEquals("123", UtilString.FloatFormatString(123f, 0, ".", " "));
        assertEquals("0.50", UtilString.FloatFormatString(0.5f, 2, ".", " "));
    }

    @Test
    public void typedNumbersParseAndBadInputGivesZero() {
        // Spaces are dropped and a comma taken as the decimal mark; empty or bad text gives 0.
        assertEquals(1234.5f, UtilString.ParseFloat(" 1 234,5 "), 0);
        assertEquals(0f, UtilString.ParseFloat(""), 0);
        assertEquals(0f, UtilString.ParseFloat("abc"), 0);
        assertEquals(42, UtilString.ParseInt("42"));
        assertEquals(0, UtilString.ParseInt("4.2"));
        assertEquals(0, UtilString.ParseInt(null));
        // CleanDigit drops trailing zeros and a bare decimal point.
        assertEquals("12.5", UtilString.CleanDigit("12.50"));
        assertEquals("3", UtilString.CleanDigit("3.0"));
        assertEquals("100", UtilString.CleanDigit("100"));
        assertEquals("1.5", UtilString.replaceSeparator("1,5", ","));
    }

    @Test
    public void exportFieldsSplitBackOnTabs() {
        // The boolean picks the name for the header or the value for a line; a tab inside text
        // becomes a space, so splitting on tabs keeps three fields.
        String header = UtilString.getField("date     ", 20240305, true) + UtilString.getField("note", "a\tb", true)
                + UtilString.getFieldLast("cost", 12.5f, true);
        String line = UtilString.getField("date     ", 20240305, false) + UtilString.getField("note", "a\tb", false)
                + UtilString.getFieldLast("cost", 12.5f, false);
        assertEquals("date     \tnote\tcost", header);
        assertArrayEquals(new String[]{"20240305", "a b", "12.5"}, line.split("\t"));
        // Large floats are written as whole digits, not in exponent form.
        assertEquals("20000000\t", UtilString.getField("mileage", 20000000f, false));
    }

    @Test
    public void valueListsParse() {
        // Values are split on semicolons; an unreadable float becomes 0.
        assertArrayEquals(new int[]{1, 2, 3}, UtilString.ParserLineIntValues("1; 2; 3"));
        assertArrayEquals(new float[]{1.5f, 0f, 2f}, UtilString.ParserLineFloatValues("1,5; x; 2", ","), 0);
    }
}
