package commonutil;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats epoch milliseconds as text and parses text back, in the device's time zone (a bare day
 * is parsed to a moment of that day in GMT+8 too).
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
     * Parses the leading "yyyy-MM-dd" of the text; a time after the date is ignored. The moment
     * given falls on that day both in the device's zone and in GMT+8, where the app and its server
     * count days (the later of the two midnights), so a day formatted in either zone is the same.
     */
    public static long getMillonsByDateStr(String date) {
        long here = getMillonsByDateStr(date, DEFAULT_PATTERN);
        SimpleDateFormat appDays = new SimpleDateFormat(DEFAULT_PATTERN, Locale.CHINA);
        appDays.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return Math.max(here, appDays.parse(date.trim(), new ParsePosition(0)).getTime());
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
