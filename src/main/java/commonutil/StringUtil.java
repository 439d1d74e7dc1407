package commonutil;

import java.net.URLDecoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * String checks and conversions shared by the whole app.
 */
public class StringUtil {

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }

    /**
     * Lower-cases with a fixed locale, so results do not change with the device language. Null
     * gives "", as its callers compare and test the result at once.
     */
    public static String toLowerCase(String str) {
        return str == null ? "" : str.toLowerCase(Locale.ENGLISH);
    }

    public static String toUpperCase(String str) {
        return str == null ? null : str.toUpperCase(Locale.ENGLISH);
    }

    /**
     * Removes every carriage return and line feed, then trims. Null gives "".
     */
    public static String replaceTrim_R_N(String str) {
        if (str == null) {
            return "";
        }
        return str.replace("\r", "").replace("\n", "").trim();
    }

    /**
     * The last path segment of a url or path, without any query or fragment, e.g.
     * "http://h/a/b.txt?x=1" gives "b.txt". Null gives null.
     */
    public static String getFileName(String url) {
        if (url == null) {
            return null;
        }
        String s = url;
        int q = s.indexOf('?');
        if (q >= 0) {
            s = s.substring(0, q);
        }
        int h = s.indexOf('#');
        if (h >= 0) {
            s = s.substring(0, h);
        }
        int slash = Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
        return s.substring(slash + 1);
    }

    /**
     * The file name without its extension, e.g. "http://h/a/b.txt" gives "b".
     */
    public static String getBaseFileName(String url) {
        String name = getFileName(url);
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Url-decodes text stored encoded by the server (comments may carry emoji that way). Text that
     * is not valid encoding is returned as it is.
     */
    public static String decode(String str) {
        if (isEmpty(str)) {
            return str;
        }
        try {
            return URLDecoder.decode(str, "UTF-8");
        } catch (Exception e) {
            return str;
        }
    }

    /**
     * True when the text parses as a JSON object or array.
     */
    public static boolean isValidJsonStr(String str) {
        if (isEmpty(str)) {
            return false;
        }
        String s = str.trim();
        try {
            if (s.startsWith("{")) {
                new JSONObject(s);
                return true;
            }
            if (s.startsWith("[")) {
                new JSONArray(s);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }
}
