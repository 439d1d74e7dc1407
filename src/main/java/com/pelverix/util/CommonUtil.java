package com.pelverix.util;

/**
 * The shared helpers under the names some files use.
 */
public class CommonUtil {

    public static class StringUtil extends commonutil.StringUtil {
    }

    public static class NetworkUtil extends commonutil.NetworkUtil {
    }

    public static class ToastHelper extends ToastUtil {
    }
}
