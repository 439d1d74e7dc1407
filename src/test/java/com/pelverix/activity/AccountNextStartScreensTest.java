package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.User;

/** Accounts: passwords and the member's values at the app's next start, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountNextStartScreensTest extends ScreenServer {

    @Before
    public void loggedOut() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
    }

    /**
     * 忘记密码 of the member logged in: the app keeps the new password, so its next start still
     * brings the member's values from the server (it kept the old one, and the start's login failed).
     */
    @Test
    public void aMemberWhoResetTheirPasswordGetsTheirNameChangedElsewhereAtTheNextStart() throws Exception {
        final User u = loggedInMember(0);
        LoginActivityNew login = Robolectric.buildActivity(LoginActivityNew.class,
                LoginActivityNew.createLoginIntent(RuntimeEnvironment.getApplication())).setup().get();
        ((CheckBox) login.findViewById(R.id.login_protocol_cb)).setChecked(true);
        login.findViewById(R.id.act_login_switch_mode).performClick();
        login.findViewById(R.id.act_login_after_forget_pwd).performClick();
        final ForgetPasswordActivity forgot = Robolectric.buildActivity(ForgetPasswordActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        ((CheckBox) forgot.findViewById(R.id.login_protocol_cb)).setChecked(true);
        ((EditText) forgot.findViewById(R.id.act_login_edit_tel)).setText(u.phone);
        forgot.findViewById(R.id.act_login_ob_verify_btn).performClick();
        assertTrue(idleUntil(() -> backend.data.sms.containsKey(u.phone)));
        ((EditText) forgot.findViewById(R.id.act_login_edit_verify)).setText(backend.data.sms.get(u.phone));
        forgot.findViewById(R.id.act_login_action_btn).performClick();
        final Intent[] next = new Intent[1];
        assertTrue(idleUntil(() -> (next[0] = shadowOf(forgot).getNextStartedActivity()) != null));
        NewPwdWritActivity password = Robolectric.buildActivity(NewPwdWritActivity.class, next[0]).setup().get();
        ((EditText) password.findViewById(R.id.edi_act_newpwd_writ_input)).setText("newpass");
        ((EditText) password.findViewById(R.id.edi_act_newpwd_writ_inputrepeat)).setText("newpass");
        password.findViewById(R.id.bt_act_newpwd_writ_complete).performClick();
        assertTrue(idleUntil(() -> "重置密码成功!".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));

        u.nickName = "Night Reader"; // on another phone
        final ListView centre = (ListView) MessageJobsScreensTest.appStart().get().findViewById(R.id.fg_user_center_list_view);
        assertTrue(idleUntil(() -> laidOutTexts(centre).startsWith("Night Reader|")));
    }

    /** A signature emptied and saved in the profile is the member's at the next start, which brings the profile from the server. */
    @Test
    public void aSignatureClearedInTheProfileStaysClearedAtTheNextStart() throws Exception {
        final User u = loggedInMember(0);
        u.intro = "Old words";
        logIn(u);
        UserEditPersonalDataActivity profile = Robolectric.buildActivity(UserEditPersonalDataActivity.class).setup().get();
        assertEquals("Old words", text(profile, R.id.act_edit_personal_signature));
        ((EditText) profile.findViewById(R.id.act_edit_personal_signature)).setText("");
        assertTrue(UserJobScreensTest.clickText(profile.getWindow().getDecorView(), "保存"));
        assertTrue(idleUntil(profile::isFinishing));

        u.nickName = "Night Reader"; // on another phone: 我的 shows it once the start has brought the profile
        final ListView centre = (ListView) MessageJobsScreensTest.appStart().get().findViewById(R.id.fg_user_center_list_view);
        assertTrue(idleUntil(() -> laidOutTexts(centre).startsWith("Night Reader|")));
        profile = Robolectric.buildActivity(UserEditPersonalDataActivity.class).setup().get();
        assertEquals("", text(profile, R.id.act_edit_personal_signature));
    }
}
