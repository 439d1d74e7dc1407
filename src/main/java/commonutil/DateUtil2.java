package commonutil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats epoch milliseconds as text and parses text back, in the device's time zone.
 */
public class DateUtil2 {

    public static final String DEFAULT_PATTERN = "yyyy-MM-dd";

    /**
     * The calendar day, e.g. "2024-03-05"; two times on the same day give equal strings.
     */
    public static String formatDate(long millis) {
        return formatDate(millis, DEFAULT_PATTERN);
    }

    public static String formatDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    /**
     * Parses the leading "yyyy-MM-dd" of the text; a time after the date is ignored.
     */
    public static long getMillonsByDateStr(String date) {
        return getMillonsByDateStr(date, DEFAULT_PATTERN);
    }

    /**
     * Throws IllegalArgumentException when the text does not match the pattern.
     */
    public static long getMillonsByDateStr(String date, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.CHINA).parse(date.trim()).getTime();
        } catch (Exception e) {
            throw new IllegalArgumentException("date [" + date + "] does not match " + pattern, e);
        }
    }
}
