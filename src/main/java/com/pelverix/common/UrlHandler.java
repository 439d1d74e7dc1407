/*
 * Each handler's handUrl returns true when it acted on the link and false when the link is not its
 * own.
 */
package com.pelverix.common;

import android.app.Activity;
import android.webkit.WebView;

import java.util.Map;

public interface UrlHandler {
    public boolean handUrl(WebView view, String urlToParse, Activity act, Map<String, String> params);
}
