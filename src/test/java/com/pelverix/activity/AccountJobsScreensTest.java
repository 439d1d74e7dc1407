/*
 * Drives the login, forgotten-password, logout and profile screens through Robolectric and checks
 * what each one shows. Every screen after the first is built from the intent that the previous
 * screen started, which is read with shadowOf(...).getNextStartedActivity(). Work that finishes
 * later is awaited with idleUntil inside assertTrue, so a condition that never comes true fails
 * the test. Each test begins logged out. Flows that reach the server tick the agreement box first,
 * and they read the texted code from backend.data.sms. loggedOutInSettings pauses the main screen,
 * and its caller has to resume it.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.User;

/** Accounts: the login screens, the profile, logging out and in, each from its screen, on the server stand-in. */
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
        // The agreement box is ticked before switching to password mode, so the forgotten-password
        // entry that comes after it is not held back.
        LoginActivityNew login = Robolectric.buildActivity(LoginActivityNew.class,
                LoginActivityNew.createLoginIntent(RuntimeEnvironment.getApplication())).setup().get();
        ((CheckBox) login.findViewById(R.id.login_protocol_cb)).setChecked(true);
        login.findViewById(R.id.act_login_switch_mode).performClick();
        login.findViewById(R.id.act_login_after_forget_pwd).performClick();
        ForgetPasswordActivity forgot = Robolectric.buildActivity(ForgetPasswordActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        View screen = forgot.getWindow().getDecorView();
        // The laid-out text is the failure message, so a mismatch shows what was actually drawn.
        // The title row must come before the button and the agreement notice.
        assertTrue(laidOutTexts(screen), before(screen, "返回|忘记密码|", "|下一步|请同意并勾选相关协议|登录即代表"));
    }

    /** The hints of the fields, as an empty field shows them. */
    private static String hints(Activity screen, int... fields) {
        // Each hint is followed by '|', so two fields give "a|b|". A field with no hint adds
        // "null|", because StringBuilder appends a null CharSequence as the text "null".
        StringBuilder out = new StringBuilder();
        for (int field : fields) {
            out.append(((EditText) screen.findViewById(field)).getHint()).append('|');
        }
        return out.toString();
    }

    @Test
    public void theLoginAndNewPasswordFieldsSayWhatToTypeInThem() throws Exception {
        // The member's phone is typed below, and the code texted to that number is read back from
        // the backend.
        User u = loggedInMember(0);
        LoginActivityNew login = Robolectric.buildActivity(LoginActivityNew.class,
                LoginActivityNew.createLoginIntent(RuntimeEnvironment.getApplication())).setup().get();
        ((CheckBox) login.findViewById(R.id.login_protocol_cb)).setChecked(true);
        login.findViewById(R.id.act_login_switch_mode).performClick();
        assertEquals("请输入用户名|请输入密码|", hints(login, R.id.act_login_after_usr_edit, R.id.act_login_after_pwd_edit));
        login.findViewById(R.id.act_login_after_forget_pwd).performClick();
        final ForgetPasswordActivity forgot = Robolectric.buildActivity(ForgetPasswordActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals("请输入手机号|请输入验证码|", hints(forgot, R.id.act_login_edit_tel, R.id.act_login_edit_verify));
        ((CheckBox) forgot.findViewById(R.id.login_protocol_cb)).setChecked(true);
        ((EditText) forgot.findViewById(R.id.act_login_edit_tel)).setText(u.phone);
        forgot.findViewById(R.id.act_login_ob_verify_btn).performClick();
        // The wait holds until the backend has recorded a code for this phone. That code is then
        // typed in, just as a user would copy it from the text message.
        assertTrue(idleUntil(() -> backend.data.sms.containsKey(u.phone)));
        ((EditText) forgot.findViewById(R.id.act_login_edit_verify)).setText(backend.data.sms.get(u.phone));
        forgot.findViewById(R.id.act_login_action_btn).performClick();
        // A one-slot array lets the lambda store the intent it polls for, because a lambda can
        // only capture effectively final locals.
        final Intent[] next = new Intent[1];
        assertTrue(idleUntil(() -> (next[0] = shadowOf(forgot).getNextStartedActivity()) != null));
        NewPwdWritActivity password = Robolectric.buildActivity(NewPwdWritActivity.class, next[0]).setup().get();
        assertEquals("请输入密码|请输入确认密码|", hints(password, R.id.edi_act_newpwd_writ_input, R.id.edi_act_newpwd_writ_inputrepeat));
    }

    @Test
    public void aMemberWhoLoggedInWithThePhonesCodeFindsTheirBooksOnTheCloudShelf() throws Exception {
        final User u = memberWhoReadElsewhere("1001");
        u.ticket = "ticket1";
        LoginActivityNew login = Robolectric.buildActivity(LoginActivityNew.class,
                LoginActivityNew.createLoginIntent(RuntimeEnvironment.getApplication())).setup().get();
        ((CheckBox) login.findViewById(R.id.login_protocol_cb)).setChecked(true);
        login.findViewById(R.id.act_login_for_mobile).performClick();
        ((EditText) login.findViewById(R.id.act_login_edit_tel)).setText(u.phone);
        login.findViewById(R.id.act_login_ob_verify_btn).performClick();
        assertTrue(idleUntil(() -> backend.data.sms.containsKey(u.phone)));
        ((EditText) login.findViewById(R.id.act_login_edit_verify)).setText(backend.data.sms.get(u.phone));
        login.findViewById(R.id.act_login_action_btn).performClick();
        // String.valueOf turns "no toast yet" (null) into "null", so equals never throws while the
        // test waits.
        assertTrue(idleUntil(() -> "Reader登录成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));

        // The expected row gives title, author and progress with its date, separated by '|'.
        cloudShelfBooksShowing("星河旅人|作者:林远|进度：\t25.00%(2026-01-02)");
    }

    @Test
    public void afterLoggingOutTheUserCentreShowsTheTemporaryAccountWithoutTheMembersBeans() throws Exception {
        AppPreferences.setHobbySelected2(true, "test");
        User u = loggedInMember(0);
        u.bean = 5;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntent(RuntimeEnvironment.getApplication())).setup();
        // Tab index 3 holds fg_user_center_list_view, which the test reads below.
        main.get().selectTab(3);
        final ListView centre = (ListView) main.get().findViewById(R.id.fg_user_center_list_view);
        // The bean count of 5 comes from u.bean, set above, so this checks that the member's
        // values arrived.
        assertTrue(idleUntil(() -> laidOutTexts(centre).startsWith("Reader|") && laidOutTexts(centre).contains("|我的金豆（5）|")));

        // loggedOutInSettings leaves main paused. Finishing settings and resuming main lets the
        // user centre show the temporary account.
        SettingActivity settings = loggedOutInSettings(main, centre);
        settings.finish();
        main.resume();
        assertTrue(idleUntil(() -> laidOutTexts(centre).startsWith("临时账户|登录|") && laidOutTexts(centre).contains("|金币|0|代金券|0|")));
        // The beans entry now has no count beside it, unlike the member's "我的金豆（5）".
        assertTrue(idleUntil(() -> laidOutTexts(centre).contains("|我的金豆|兑换提现|")));
    }

    @Test
    public void aVipMembersOwnHomePageShowsTheVipFlagInOrange() throws Exception {
        AppPreferences.setHobbySelected2(true, "test");
        User u = loggedInMember(0);
        // VIP days bought on another phone
        u.vipStart = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
        // The period starts one day ago and lasts 31 days, so now falls inside it. The L makes the
        // product a long: 31*24*60*60*1000 = 2,678,400,000, which would overflow an int.
        u.vipEnd = u.vipStart + 31 * 24 * 60 * 60 * 1000L;
        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        main.selectTab(3);
        main.findViewById(R.id.fg_usre_center_user_name).performClick();
        PersonHomePageActivityNew home = Robolectric.buildActivity(PersonHomePageActivityNew.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        final ImageView flag = (ImageView) home.findViewById(R.id.head_ph_new_user_icon_flag_iv);
        // The flag counts as coloured only once its filter is a PorterDuffColorFilter with exactly
        // 0xFFF59739.
        assertTrue(idleUntil(() -> flag.getColorFilter() instanceof PorterDuffColorFilter
                && ((PorterDuffColorFilter) flag.getColorFilter()).getColor() == 0xFFF59739));
        // The returned text is discarded. The call is here so the screen has been laid out before
        // the flag's height is checked.
        laidOutTexts(home.getWindow().getDecorView());
        assertTrue(flag.isShown() && flag.getDrawable() != null && flag.getHeight() > 0);
    }

    /** 我的 → 设置, 退出登录 and its 确认: the settings screen, once the app has logged a temporary account in. */
    static SettingActivity loggedOutInSettings(ActivityController<MainActivity> main, ListView centre) throws Exception {
        // Each row's view is built from the adapter, and every row whose only shown text is "设置|"
        // gets clicked. The loop goes on after a match.
        for (int i = 0; i < centre.getAdapter().getCount(); i++) {
            if (shownTexts(centre.getAdapter().getView(i, null, centre)).equals("设置|")) {
                centre.performItemClick(null, i, i);
            }
        }
        // main is paused, as it would be when settings covers it. The caller resumes it.
        main.pause();
        final SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        tap(withText(settings.getWindow().getDecorView(), "退出登录"));
        // Each poll scans all fragments and keeps the last DialogFragment it finds. The wait ends
        // once that fragment has created its dialog.
        final DialogFragment[] ask = new DialogFragment[1];
        assertTrue(idleUntil(() -> {
            for (Fragment f : settings.getSupportFragmentManager().getFragments()) {
                ask[0] = f instanceof DialogFragment ? (DialogFragment) f : ask[0];
            }
            return ask[0] != null && ask[0].getDialog() != null;
        }));
        // The dialog has its own window, so "确认" is looked for there and not in the settings
        // screen.
        tap(withText(ask[0].getDialog().getWindow().getDecorView(), "确认"));
        // Logging out leaves a temporary user in the preferences instead of none. The settings
        // screen then offers "登录".
        assertTrue(idleUntil(() -> AppPreferences.getUserInfo() != null && AppPreferences.getUserInfo().isTempUser()));
        View settingsScreen = settings.getWindow().getDecorView();
        assertTrue(idleUntil(() -> shownTexts(settingsScreen).contains("|登录|")));
        return settings;
    }

    /** Taps the view, or the nearest clickable view holding it. */
    static void tap(View v) {
        // The loop climbs to the first ancestor with a click listener. If there is none, it stops
        // at the top view and clicks that.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }
}
