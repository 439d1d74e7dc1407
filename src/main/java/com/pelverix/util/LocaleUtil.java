/*
 * Returns true only when the default locale's language is Chinese and its country code is MO, TW
 * or HK; mainland CN returns false.
 */
package com.pelverix.util;

import java.util.Locale;

public class LocaleUtil {

    public static boolean isChineseRegion() {
        Locale locale = Locale.getDefault();
        if (!locale.getLanguage().trim().equalsIgnoreCase(Locale.CHINA.getLanguage().trim())) {
            return false;
        }
        String country = locale.getCountry().trim();
        return country.equals("MO") || country.equals("TW") || country.equals("HK");
    }

}
