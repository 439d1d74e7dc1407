package commonutil;

import java.util.regex.Pattern;

public class ValidationUtil {

    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");

    /**
     * A mainland mobile number: 11 digits starting with 1.
     */
    public static boolean isPhoneNumber(String text) {
        return text != null && PHONE.matcher(text.trim()).matches();
    }

    /**
     * Masks the middle four digits of a mobile number, "13812345678" gives "138****5678". Other
     * text is returned unchanged.
     */
    public static String getAnonymousPhoneNum(String phone) {
        if (!isPhoneNumber(phone)) {
            return phone;
        }
        String p = phone.trim();
        return p.substring(0, 3) + "****" + p.substring(7);
    }
}
