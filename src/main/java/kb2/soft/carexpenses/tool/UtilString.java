/*
 * Turns numbers and yyyymmdd dates into display text with the user's separators, and parses typed
 * or imported text back. The parsers never throw: bad text becomes 0. The export writers produce
 * tab-free fields whose float form uses '.', which replaceSeparator and ParseFloat read back.
 */
package kb2.soft.carexpenses.tool;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;

/**
 * Number and date formatting, parsing of typed text, and the fields of the tab-separated export
 * lines (header line of names, then a line of values per record).
 */
public class UtilString {

    /**
     * value rounded half up to digits decimals, with the given decimal separator and the
     * thousands separator between groups of three digits: (1234.567f, 2, ",", " ") gives
     * "1 234,57".
     */
    public static String FloatFormatString(float value, int digits, String decimal_separator, String thousands_separator) {
        // BigDecimal can't hold NaN or infinity, so these come back as Java prints them.
        if (Float.isNaN(value) || Float.isInfinite(value)) return String.valueOf(value);
        // Float.toString gives the shortest decimal form, so 0.1f rounds from 0.1 rather than from
        // its binary expansion; a negative digits value is treated as 0.
        BigDecimal bd = new BigDecimal(Float.toString(value)).setScale(Math.max(digits, 0), RoundingMode.HALF_UP);
        // Grouping works on the absolute value and the sign is added back at the end. Example:
        // -1234.5 with 0 digits rounds half up, away from zero, to -1235 and gives "-1 235".
        String plain = bd.abs().toPlainString();
        int dot = plain.indexOf('.');
        String whole = dot < 0 ? plain : plain.substring(0, dot);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < whole.length(); i++) {
            // A separator goes before each digit whose remaining count is a multiple of three:
            // "1234567" gives "1 234 567".
            if (i > 0 && (whole.length() - i) % 3 == 0 && thousands_separator != null) sb.append(thousands_separator);
            sb.append(whole.charAt(i));
        }
        if (dot >= 0) sb.append(decimal_separator == null ? "." : decimal_separator).append(plain.substring(dot + 1));
        // The sign is taken after rounding, so -0.004 with 2 digits gives "0.00" with no minus.
        return (bd.signum() < 0 ? "-" : "") + sb;
    }

    /** format (AppSett.date_format): 0 = dd.mm.yyyy, 1 = mm.dd.yyyy, 2 = yyyy.mm.dd. */
    public static String DateFormat(int date, int format, String separator) {
        // Example: 20240105 with format 0 and "." gives "05.01.2024".
        String dd = two(date % 100);
        String mm = two(date / 100 % 100);
        String yyyy = String.valueOf(date / 10000);
        switch (format) {
            case 1: return mm + separator + dd + separator + yyyy;
            case 2: return yyyy + separator + mm + separator + dd;
            // Any unknown format value falls back to day first.
            default: return dd + separator + mm + separator + yyyy;
        }
    }

    public static String DateFormat(Calendar date, int format, String separator) {
        return DateFormat(UtilCalendar.getDate(date), format, separator);
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    /** Typed number: spaces dropped, ',' taken as the decimal point; empty or bad text gives 0. */
    public static float ParseFloat(String text) {
        try {
            // Example: "1 234,5" becomes "1234.5", which gives 1234.5; "1.234,5" becomes
            // "1.234.5", fails, and gives 0.
            return Float.parseFloat(clean(text).replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int ParseInt(String text) {
        try {
            // A fraction isn't accepted here: "12.5" gives 0.
            return Integer.parseInt(clean(text));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String clean(String text) {
        // The no-break space is removed as well, since it can appear as a thousands separator in
        // typed text.
        return text == null ? "" : text.replace(" ", "").replace("\u00a0", "").trim();
    }

    /** Drops a zero fraction: "12.50" -> "12.5", "3.0" -> "3"; other text stays as it is. */
    public static String CleanDigit(String value) {
        // Text without '.' is left alone, or "100" would lose its zeros; text with an exponent is
        // left alone, or "1.0E10" would become "1.0E1".
        if (value == null || value.indexOf('.') < 0 || value.indexOf('E') >= 0) return value;
        while (value.endsWith("0")) value = value.substring(0, value.length() - 1);
        if (value.endsWith(".")) value = value.substring(0, value.length() - 1);
        return value;
    }

    /** Turns the file's decimal separator into '.', so Float.parseFloat reads the value. */
    public static String replaceSeparator(String value, String separator) {
        if (value == null) return "";
        // An empty separator is skipped because replace("", ".") would put a dot between every
        // pair of characters.
        if (separator == null || separator.isEmpty() || separator.equals(".")) return value.trim();
        // Example: "1,5" with "," gives "1.5".
        return value.replace(separator, ".").trim();
    }

    /** One export field followed by a tab: the name on the header line, else the value. */
    public static String getField(String name, Object value, boolean header) {
        return getFieldLast(name, value, header) + "\t";
    }

    public static String getField(String name, float value, boolean header) {
        return getFieldLast(name, value, header) + "\t";
    }

    // Without these, ints and longs would widen to the float overload and lose digits.
    public static String getField(String name, long value, boolean header) {
        // Casting to Object prints every digit: a date such as 20240115 routed through a float
        // would come out as "2.0240116E7".
        return getFieldLast(name, (Object) value, header) + "\t";
    }

    public static String getFieldLast(String name, long value, boolean header) {
        return getFieldLast(name, (Object) value, header);
    }

    /** The last field of a line: no tab after it. */
    public static String getFieldLast(String name, Object value, boolean header) {
        if (header) return name;
        // Tabs and line breaks would split the record, so text values get spaces instead.
        return value == null ? "" : String.valueOf(value).replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
    }

    public static String getFieldLast(String name, float value, boolean header) {
        if (header) return name;
        if (Float.isNaN(value) || Float.isInfinite(value)) return "0";
        // Example: 60.0f gives "60" and 1.5f gives "1.5"; toPlainString avoids exponent notation
        // for large values.
        return new BigDecimal(Float.toString(value)).stripTrailingZeros().toPlainString();
    }

    /** "1; 2; 3" -> {1, 2, 3}; a bad entry gives 0 in its place. */
    public static int[] ParserLineIntValues(String line) {
        // split drops trailing empty entries, so "1;2;" gives {1, 2}, while "" gives {0}.
        String[] parts = line.split(";");
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) values[i] = ParseInt(parts[i]);
        return values;
    }

    /** "1,5; 2" with separator "," -> {1.5, 2}; a bad entry gives 0 in its place. */
    public static float[] ParserLineFloatValues(String line, String separator) {
        String[] parts = line.split(";");
        float[] values = new float[parts.length];
        // Each entry has the file's separator swapped for '.' first; ParseFloat would also accept
        // a comma on its own.
        for (int i = 0; i < parts.length; i++) values[i] = ParseFloat(replaceSeparator(parts[i], separator));
        return values;
    }
}
