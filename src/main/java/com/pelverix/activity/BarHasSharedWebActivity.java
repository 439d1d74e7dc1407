package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;

import com.core.sdk.core.ActionBarConfig;

/**
 * 带分享按钮的WEB页面: the web page with a share item on the right of the action bar.
 */
public class BarHasSharedWebActivity extends WebViewActivity {

    public static Intent createIntent(Context context, String title, String url, boolean check_login) {
        return createIntent(context, title, url, check_login, null);
    }

    /**
     * @param prefix url 加入前缀, e.g. the scheme "https://"
     */
    public static Intent createIntent(Context context, String title, String url, boolean check_login, String prefix) {
        Intent intent = WebViewActivity.createIntent(context, title, url, check_login, prefix);
        intent.setClass(context, BarHasSharedWebActivity.class);
        return intent;
    }

    @Override
    protected void customizeActionBar(ActionBarConfig config) {
        addRightItem(config);
    }
}
