/*
 * Web page screen that opens a URL under a title passed as intent extras, with sharing behaviour
 * from BarHasSharedWebActivity.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

/**
 * 带分享的WEB页面
 */
public class NormalWebViewActivity extends BarHasSharedWebActivity {

    public static Intent createIntent(Context context, String title, String url) {
        Intent intent = new Intent(context, NormalWebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        return intent;
    }

    @Override
    public void handOnPageFinished(WebView webView, String url, boolean isError) {
        super.handOnPageFinished(webView, url, isError);
        // The title bar is set from the extra after each page load finishes, including loads that
        // report an error.
        titleView.setText(getIntent().getStringExtra("title"));
    }
}
