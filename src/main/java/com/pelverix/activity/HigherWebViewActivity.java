package com.pelverix.activity;

/**
 * The web page that WebViewActivity.createIntent opens on Android 4.2 and later when the
 * server config asks for it; it is the same page.
 */
public class HigherWebViewActivity extends WebViewActivity {
}
