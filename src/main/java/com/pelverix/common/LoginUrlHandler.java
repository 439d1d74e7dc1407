/*
 * Opens the login screen when a URL starts with the login prefix, leaving the current activity
 * running.
 */
package com.pelverix.common;

import android.app.Activity;
import android.webkit.WebView;

import com.pelverix.activity.LoginActivityNew;

import java.util.Map;

public class LoginUrlHandler implements UrlHandler {
    @Override
    public boolean handUrl(WebView view, String urlToParse, Activity act, Map<String, String> params) {
        if (urlToParse.startsWith("protocol://login")) {
            // act is not finished, unlike the exit handler.
            act.startActivity(LoginActivityNew.createLoginIntent(act));
            return true;
        }
        return false;
    }
}
