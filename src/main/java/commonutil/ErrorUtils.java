/*
 * Turns a throwable into text, either the class and message on one line or the full printed stack
 * trace; null gives an empty string for both.
 */
package commonutil;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorUtils {

    /**
     * The class and message of the error, e.g. "java.io.IOException:closed".
     */
    public static String getErrorMessage(Throwable e) {
        if (e == null) {
            return "";
        }
        return e.getClass().getName() + ":" + e.getMessage();
    }

    public static String getStackTrace(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
