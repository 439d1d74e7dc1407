/*
 * Finishes the given activity when a URL starts with the exit prefix.
 */
package com.pelverix.common;

import android.app.Activity;
import android.webkit.WebView;

import java.util.Map;

public class ExitUrlHandler implements UrlHandler {
    @Override
    public boolean handUrl(WebView view, String urlToParse, Activity act, Map<String, String> params) {
        // Prefix match only; a null URL throws NullPointerException.
        if (urlToParse.startsWith("protocol://exit")) {
            act.finish();
            return true;
        }
        return false;
    }
}
