package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;

/**
 * 绑定手机: the mobile form of LoginActivityNew with login type 0 (bind), or changing the bound
 * number.
 */
public class BindMobileActivity extends LoginActivityNew {

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, BindMobileActivity.class);
        intent.putExtra("login_type", 0);
        return intent;
    }

    /**
     * @param change true to change the bound number (更换手机)
     */
    public static Intent createChangeTelIntent(Context context, boolean change) {
        Intent intent = createIntent(context);
        intent.putExtra("is_change", change);
        return intent;
    }
}
