package com.pelverix.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Accounts, second pass: the login screens, the profile, logging out and in, each from its screen, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsScreensTest extends ScreenServer {

    /** No one is logged in (the preferences outlive a test); the authenticator is registered as at install. */
    @Before
    public void loggedOut() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
    }

    @Test
    public void theForgottenPasswordScreenAsksToTickTheAgreementUnderItsBarAndFields() throws Exception {
        LoginActivityNew login = Robolectric.buildActivity(LoginActivityNew.class,
                LoginActivityNew.createLoginIntent(RuntimeEnvironment.getApplication())).setup().get();
        ((CheckBox) login.findViewById(R.id.login_protocol_cb)).setChecked(true);
        login.findViewById(R.id.act_login_switch_mode).performClick();
        login.findViewById(R.id.act_login_after_forget_pwd).performClick();
        ForgetPasswordActivity forgot = Robolectric.buildActivity(ForgetPasswordActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        View screen = forgot.getWindow().getDecorView();
        assertTrue(laidOutTexts(screen), before(screen, "返回|忘记密码|", "|下一步|请同意并勾选相关协议|登录即代表"));
    }
}
