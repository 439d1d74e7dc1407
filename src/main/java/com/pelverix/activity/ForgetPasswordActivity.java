package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;

/**
 * 忘记密码: the mobile form of LoginActivityNew with login type 2, which verifies the number and
 * then sets a new password.
 */
public class ForgetPasswordActivity extends LoginActivityNew {

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, ForgetPasswordActivity.class);
        intent.putExtra("login_type", 2);
        return intent;
    }
}
