/*
 * Launches the VIP zone activity when a URL starts with the getvip prefix.
 */
package com.pelverix.common;

import android.app.Activity;
import android.webkit.WebView;

import com.pelverix.activity.VIPZoneActivity;

import java.util.Map;

public class VipUrlHandler implements UrlHandler {
    @Override
    public boolean handUrl(WebView view, String urlToParse, Activity act, Map<String, String> params) {
        if (urlToParse.startsWith("protocol://getvip")) {
            act.startActivity(VIPZoneActivity.newIntent(act));
            return true;
        }
        // Any other URL returns false, and view and params are never touched.
        return false;
    }
}
