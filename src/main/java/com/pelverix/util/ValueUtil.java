/*
 * Static helpers that treat null like empty and format numbers with the default locale.
 */
package com.pelverix.util;

import android.text.TextUtils;

import java.text.NumberFormat;
import java.util.Collection;

/**
 * 一些简单的值判断工具
 */
public class ValueUtil {

    /**
     * 是否有值
     */
    public static boolean isCollectionNotEmpty(Collection<?> collection) {
        if (collection == null) {
            return false;
        }
        return !collection.isEmpty();
    }

    public static boolean isStringNotEmpty(String str) {
        return !TextUtils.isEmpty(str);
    }

    /**
     * Rounds to at most the given number of fraction digits and may add grouping separators. For
     * example, (1234.567, 2) gives "1,234.57" in a US locale.
     */
    public static String formatNumber(double value, int digits) {
        NumberFormat numberInstance = NumberFormat.getNumberInstance();
        numberInstance.setMaximumFractionDigits(digits);
        return numberInstance.format(value);
    }

    public static String nullToEmpty(String value) {
        // Both null and "" return "". Any other string is returned unchanged.
        return TextUtils.isEmpty(value)?"":value;
    }
}
