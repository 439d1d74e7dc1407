/*
 * Covers login, registration, password reset, phone binding, profile editing, the cloud shelf,
 * recharge, VIP plans, daily sign-in and the user centre. Each test drives an activity in
 * Robolectric, then reads both the screen and the backend's Data and User records. Tests create
 * server users directly in backend.data and log them in through the login screen or the inherited
 * logIn, then wait on asynchronous work with idleUntil polls. The helpers at the top are meant to
 * be combined: loginScreen ticks the agreement box, askForCode and enterCode go through the code
 * panel, and loggedIn and assertLoggedInAs check both the kept user and the AccountManager
 * account.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.core.sdk.ui.adapter.AdapterItem;
import com.pelverix.R;
import com.pelverix.ah3.WrapRecyclerView;
import com.pelverix.db.BookDao;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.model.Book;
import com.pelverix.model.PayTypeItem;
import com.pelverix.pay.PayChannel;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import roboguice.RoboGuice;

import server.Community;
import server.Data;
import server.User;

/** Accounts, profile, recharge, sign-in and the cloud shelf, each from its screen, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserJobScreensTest extends ScreenServer {

    /** No one is logged in (the preferences outlive a test); the authenticator is registered as at install. */
    @Before
    public void loggedOut() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
    }

    /** A member the server knows, with a phone and a password, and no avatar. */
    private User member() {
        // The id and phone are fixed, so a test that needs a second user builds one with another
        // id, as the avatar test does.
        User u = new User("200001");
        u.account = u.phone = "13900000001";
        u.password = "secret1";
        u.ticket = "ticket1";
        u.nickName = "Reader";
        // Putting the user into backend.data is all the server needs to know them, and no screen
        // is involved.
        backend.data.users.put(u.id, u);
        return u;
    }

    private LoginActivityNew loginScreen() {
        // The agreement box is ticked before anything else, since the agreement test shows the
        // login screen holds back until it is ticked.
        LoginActivityNew login = Robolectric.buildActivity(LoginActivityNew.class,
                LoginActivityNew.createLoginIntent(RuntimeEnvironment.getApplication())).setup().get();
        ((CheckBox) login.findViewById(R.id.login_protocol_cb)).setChecked(true);
        return login;
    }

    /** A user is kept, and the account that the authenticated tasks ask for. */
    private static Callable<Boolean> loggedIn() {
        // Both conditions are needed, because a test waiting on only one of them could move on
        // while the other is still missing.
        return () -> AppPreferences.getUserInfo() != null && AccountManager.get(RuntimeEnvironment.getApplication())
                .getAccountsByType(LoginActivityNew.getAccountType()).length > 0;
    }

    /** Asks for a code on the phone login panel; the code that the phone receives. */
    private String askForCode(LoginActivityNew login, final String phone) throws Exception {
        // Switches to the phone panel first, where the number field and the code button are.
        login.findViewById(R.id.act_login_for_mobile).performClick();
        ((EditText) login.findViewById(R.id.act_login_edit_tel)).setText(phone);
        login.findViewById(R.id.act_login_ob_verify_btn).performClick();
        // The backend's sms map is keyed by phone number and holds the code sent to that number.
        // The code is read from there instead of from the screen.
        assertTrue(idleUntil(() -> backend.data.sms.containsKey(phone)));
        return backend.data.sms.get(phone);
    }

    private static void enterCode(LoginActivityNew login, String code) {
        ((EditText) login.findViewById(R.id.act_login_edit_verify)).setText(code);
        login.findViewById(R.id.act_login_action_btn).performClick();
    }

    private static void assertLoggedInAs(User u) {
        assertEquals(u.id, AppPreferences.getUserInfo().getUserID());
        // Exactly one account must exist, so a login that adds a second account without removing
        // the first fails here.
        assertEquals(1, AccountManager.get(RuntimeEnvironment.getApplication())
                .getAccountsByType(LoginActivityNew.getAccountType()).length);
    }

    @Test
    public void aNewPhoneRegistersWithItsCodeAndPasswordAndIsLoggedIn() throws Exception {
        final String phone = "13912345678";
        final LoginActivityNew login = loginScreen();
        // The backend has no user for this phone, yet it still sends a code. After the code is
        // entered, the login screen starts the password screen instead of logging in.
        enterCode(login, askForCode(login, phone));
        final Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand back the intent it found, since a lambda may
        // not assign a local variable.
        assertTrue(idleUntil(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null));
        assertEquals(NewPwdWritActivity.class.getName(), next[0].getComponent().getClassName());
        NewPwdWritActivity password = Robolectric.buildActivity(NewPwdWritActivity.class, next[0]).setup().get();
        ((EditText) password.findViewById(R.id.edi_act_newpwd_writ_input)).setText("pass123");
        ((EditText) password.findViewById(R.id.edi_act_newpwd_writ_inputrepeat)).setText("pass123");
        password.findViewById(R.id.bt_act_newpwd_writ_complete).performClick();

        // the password screen hands the phone and password to the login screen, which logs in
        assertTrue(idleUntil(loggedIn()));
        // The only user in the map is taken as the registered one, which holds because this test
        // adds no member first.
        User registered = backend.data.users.values().iterator().next();
        assertEquals(phone, registered.phone);
        assertEquals("pass123", registered.password);
        assertLoggedInAs(registered);
    }

    @Test
    public void theLoginScreenAsksToTickTheAgreementUntilItIsTicked() throws Exception {
        LoginActivityNew login = Robolectric.buildActivity(LoginActivityNew.class,
                LoginActivityNew.createLoginIntent(RuntimeEnvironment.getApplication())).setup().get();
        final View screen = login.getWindow().getDecorView();
        // The hint shows as its own entry, bounded by | on both sides, while the box is unticked.
        assertTrue(shownTexts(screen).contains("|请同意并勾选相关协议|"));
        // Switching mode while unticked raises the same text as a toast.
        login.findViewById(R.id.act_login_switch_mode).performClick();
        assertTrue(idleUntil(() -> "请同意并勾选相关协议".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        ((CheckBox) login.findViewById(R.id.login_protocol_cb)).setChecked(true);
        // Ticking alone hides the hint, with no further click.
        assertFalse(shownTexts(screen).contains("请同意并勾选相关协议"));
    }

    @Test
    public void aKnownPhoneLogsInWithItsCodeAndAWrongCodeLogsNobodyIn() throws Exception {
        User u = member();
        final LoginActivityNew login = loginScreen();
        String code = askForCode(login, u.phone);
        // A leading 0 makes a code that can never equal the sent one, because it is one character
        // longer: 1234 becomes 01234. The error line must show and no user may be kept.
        enterCode(login, "0" + code);
        assertTrue(idleUntil(() -> "验证码输入有误，请重新提交".equals(text(login, R.id.act_login_err_tips))));
        assertNull(AppPreferences.getUserInfo());

        // The right code still logs in on the same screen after a wrong one.
        enterCode(login, code);
        assertTrue(idleUntil(loggedIn()));
        assertLoggedInAs(u);
    }

    /** Asks for a code on a phone panel that its screen shows from the start, and enters it. */
    void enterCodeSentTo(final String phone, LoginActivityNew screen) throws Exception {
        ((CheckBox) screen.findViewById(R.id.login_protocol_cb)).setChecked(true);
        ((EditText) screen.findViewById(R.id.act_login_edit_tel)).setText(phone);
        // ForgetPasswordActivity and BindMobileActivity are passed here as LoginActivityNew, so
        // they use its field ids, the agreement box included.
        screen.findViewById(R.id.act_login_ob_verify_btn).performClick();
        assertTrue(idleUntil(() -> backend.data.sms.containsKey(phone)));
        enterCode(screen, backend.data.sms.get(phone));
    }

    @Test
    public void aForgottenPasswordIsResetWithThePhonesCodeAndTheNewOneLogsIn() throws Exception {
        User u = member();
        LoginActivityNew login = loginScreen();
        // Switches to the password panel, where the forget link and the password field live.
        login.findViewById(R.id.act_login_switch_mode).performClick();
        // passwords are typed hidden until 显示密码 is ticked
        final int hidden = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        assertEquals(hidden, ((EditText) login.findViewById(R.id.act_login_after_pwd_edit)).getInputType());
        login.findViewById(R.id.act_login_after_forget_pwd).performClick();
        // Built from the intent the login screen started when the forget link was clicked.
        final ForgetPasswordActivity forgot = Robolectric.buildActivity(ForgetPasswordActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        enterCodeSentTo(u.phone, forgot);
        final Intent[] next = new Intent[1];
        assertTrue(idleUntil(() -> (next[0] = shadowOf(forgot).getNextStartedActivity()) != null));
        NewPwdWritActivity password = Robolectric.buildActivity(NewPwdWritActivity.class, next[0]).setup().get();
        // The two empty password fields show as empty entries between the title and the submit
        // button.
        assertEquals("重设密码|||提交|显示密码|", shownTexts(password.getWindow().getDecorView()));
        for (int field : new int[]{R.id.edi_act_newpwd_writ_input, R.id.edi_act_newpwd_writ_inputrepeat}) {
            assertEquals(hidden, ((EditText) password.findViewById(field)).getInputType());
            ((EditText) password.findViewById(field)).setText("newpass");
        }
        password.findViewById(R.id.bt_act_newpwd_writ_complete).performClick();
        assertTrue(idleUntil(() -> "重置密码成功!".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // The server's user object is changed in place, so the new password is read straight from
        // u.
        assertEquals("newpass", u.password);
        logIn(u);
    }

    @Test
    public void aPhoneIsBoundFromTheProfileAndThenChangedForAnother() throws Exception {
        // This user has an account name but no phone, so the profile shows 绑定手机.
        User u = new User("200002");
        u.account = "reader2";
        u.password = "secret1";
        backend.data.users.put(u.id, u);
        AppPreferences.setHobbySelected2(true, "test");
        final LoginActivityNew login = loginScreen();
        login.findViewById(R.id.act_login_switch_mode).performClick();
        ((EditText) login.findViewById(R.id.act_login_after_usr_edit)).setText(u.account);
        ((EditText) login.findViewById(R.id.act_login_after_pwd_edit)).setText(u.password);
        login.findViewById(R.id.act_login_after_sx_submit).performClick();
        // A password login finishes the login screen once it succeeds.
        assertTrue(idleUntil(login::isFinishing));

        ActivityController<UserEditPersonalDataActivity> profile = Robolectric.buildActivity(UserEditPersonalDataActivity.class).setup();
        final UserEditPersonalDataActivity edit = profile.get();
        // Drops any activity the profile started on its own, so the next started intent is the one
        // the bind click caused.
        shadowOf(edit).clearNextStartedActivities();
        assertTrue(clickText(edit.getWindow().getDecorView(), "绑定手机"));
        assertTrue(idleUntil(() -> shadowOf(edit).peekNextStartedActivity() != null));
        final BindMobileActivity bind = Robolectric.buildActivity(BindMobileActivity.class, shadowOf(edit).getNextStartedActivity()).setup().get();
        enterCodeSentTo("13911112222", bind);
        assertTrue(idleUntil(bind::isFinishing));
        assertEquals("13911112222", u.phone);
        // After a pause and resume, the profile must show the bound number, followed by the
        // switch-account entry.
        profile.pause().resume();
        assertTrue(shownTexts(edit.getWindow().getDecorView()).contains("|13911112222|切换账号|"));

        edit.findViewById(R.id.act_tv_personal_tel).performClick();
        // With a phone bound, tapping the number opens a dialog whose 更换 choice opens the bind
        // screen again, titled 更换手机.
        assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "更换"));
        assertTrue(idleUntil(() -> shadowOf(edit).peekNextStartedActivity() != null));
        final BindMobileActivity change = Robolectric.buildActivity(BindMobileActivity.class, shadowOf(edit).getNextStartedActivity()).setup().get();
        assertTrue(shownTexts(change.getWindow().getDecorView()).contains("|更换手机|"));
        enterCodeSentTo("13933334444", change);
        assertTrue(idleUntil(change::isFinishing));
        assertEquals("13933334444", u.phone);
        // Both the server user and the kept user must carry the new number.
        assertEquals("13933334444", AppPreferences.getUserInfo().getTel());
    }

    @Test
    public void theProfileOfAUserWithoutAvatarOpensAndItsNewNicknameIsSaved() throws Exception {
        User u = member();
        logIn(u);
        final UserEditPersonalDataActivity edit = Robolectric.buildActivity(UserEditPersonalDataActivity.class).setup().get();
        // The nickname field starts from the server's nickname.
        assertEquals("Reader", text(edit, R.id.act_edit_personal_nickname));
        ((EditText) edit.findViewById(R.id.act_edit_personal_nickname)).setText("Night Reader");
        assertTrue(clickText(edit.getWindow().getDecorView(), "保存"));
        assertTrue(idleUntil(edit::isFinishing));
        // Saving finishes the screen with RESULT_OK and writes the new nickname to the server
        // user.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("Night Reader", u.nickName);
    }

    @Test
    public void theCloudShelfSearchFindsTheBookWithTheKeyboardsKey() throws Exception {
        User u = memberWhoReadElsewhere("1001");
        UserCloudBookShelfSearchActivity search = Robolectric.buildActivity(UserCloudBookShelfSearchActivity.class,
                UserCloudBookShelfSearchActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        // The search is started by the keyboard's action key, not by a button.
        typeAndPressTheKeyboardsKey((EditText) search.findViewById(R.id.edi_user_cloud_bf_key_word), "星河");
        final ListView results = (ListView) search.findViewById(R.id.list_user_cloud_bf_result);
        assertTrue(idleUntil(() -> laidOutTexts(results).contains("星河旅人")));
    }

    @Test
    public void theCloudShelfBringsABookDownAndTakesItsReadingUp() throws Exception {
        User u = memberWhoReadElsewhere("1001");

        // down: the categories, all books, and the book's download button puts it on the shelf
        final UserCloudBookShelfActivity books = cloudShelfBooksShowing("星河旅人|作者:林远|进度：\t25.00%(2026-01-02)");
        final ListView rows = laidOut((ListView) books.findViewById(R.id.act_user_cloud_bf_book_list));
        ImageView download = (ImageView) rowWith(rows, "星河旅人").findViewById(R.id.item_user_cloud_bf_list_download);
        assertEquals("下载", download.getContentDescription());
        assertNotNull(download.getDrawable());
        // The download button is checked for its content description and a drawable before it is
        // clicked.
        download.performClick();
        assertTrue(idleUntil(() -> "下载连载书籍完成".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertTrue(MainScreensTest.shelfTitles().contains("星河旅人"));
        // The row must now read 已下载 right after its progress date.
        assertTrue(laidOutTexts(rows), laidOutTexts(rows).contains("(2026-01-02)|已下载|"));
        // The downloaded book is read back from the app's database through RoboGuice, so the
        // reader can be opened with it.
        Book book = RoboGuice.getInjector(books).getInstance(BookDao.class).getBookListByIds(Arrays.asList("1001")).get(0);

        // up: read on this phone, the cloud shelf hands the new progress to the server when it opens
        ActivityController<BookReadingActivityNew> reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntent(books, book)).setup();
        // Formatted in the default time zone, matching the start of the stored read dates.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // the cloud shelf took the book's record down: the phone's own reading has today's date
        assertTrue(idleUntil(() -> ReadRecordDao.getReadRecordDao().getReadRecordListByIds(Arrays.asList("1001")).stream()
                .anyMatch(r -> String.valueOf(r.getLastReadDate()).startsWith(today))));
        // The reader is closed completely before the category screen opens.
        reader.pause().stop().destroy();
        Robolectric.buildActivity(UserCloudBookShelfCategoryActivity.class).setup();
        assertTrue(idleUntil(() -> "自动同步已完成".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // The server's kept progress for book 1001 must now carry today's date.
        assertTrue(Community.of(backend).kept(u.id).progress.get("1001").get("lastReadDate").getAsString().startsWith(today));
    }

    @Test
    public void aRechargeThroughAlipayIsSignedAndStaysUnpaid() throws Exception {
        User u = member();
        logIn(u);
        R1Activity recharge = Robolectric.buildActivity(R1Activity.class).setup().get();
        final WrapRecyclerView levels = (WrapRecyclerView) recharge.findViewById(R.id.act_goldcoin_recharge_lv);
        // Waits until the adapter has at least one row beyond its headers, which is a recharge
        // level.
        assertTrue(idleUntil(() -> levels.getAdapter() != null && levels.getAdapter().getItemCount() > levels.getHeaderViewCount()));
        recharge.findViewById(R.id.act_r1_pay_type_selected_layout).performClick();
        // The pay-type chooser is a PopupWindow, found as the application's latest one.
        ListView types = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.act_goldcoin_recharge_pay_type_lv);
        // Starts past the headers and clicks each row whose item is Alipay. Items are AdapterItem
        // wrappers, so the type is read from their data.
        for (int i = types.getHeaderViewsCount(); i < types.getCount(); i++) {
            if (((AdapterItem<PayTypeItem, ?>) types.getItemAtPosition(i)).getData().getType() == PayChannel.alipay) {
                types.performItemClick(null, i, i);
            }
        }
        assertEquals("支付宝", text(recharge, R.id.act_r1_pay_type_selected_tv));
        // Measuring and laying out with fixed bounds makes the RecyclerView create view holders.
        // Without that, findViewHolderForAdapterPosition returns null.
        levels.measure(0, 0);
        levels.layout(0, 0, 1080, 1920);
        // Position getHeaderViewCount is the first level after the headers.
        levels.findViewHolderForAdapterPosition(levels.getHeaderViewCount()).itemView.performClick();

        // the order is signed and reaches the pay stand-in, which answers unpaid
        assertTrue(idleUntil(() -> "支付失败".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // Exactly one order must exist, with payMethod "1" for the Alipay choice, not paid, and no
        // coins credited.
        assertEquals(1, u.orders.size());
        assertEquals("1", u.orders.get(0).get("payMethod"));
        assertEquals(false, u.orders.get(0).get("paid"));
        assertEquals(0, u.coin);
    }

    @Test
    public void openVipShowsItsPlansFromTheServerAndTheirAlipayPaymentStaysUnpaid() throws Exception {
        User u = member();
        logIn(u);
        final OpenVipActivity vip = Robolectric.buildActivity(OpenVipActivity.class).setup().get();
        // Both conditions must hold: the server was asked for levels at least once, and the price
        // text ends in 元, so the shown price comes from that answer.
        assertTrue(idleUntil(() -> backend.data.count("/get_vip_levels") > 0 && text(vip, R.id.act_open_vip_cur_price).endsWith("元")));
        // the main button sells the server's vip360 plan; the popup lists the others
        assertTrue(text(vip, R.id.act_open_vip_cur_price).contains("168"));
        assertTrue(shownTexts(vip.findViewById(android.R.id.content)).contains("免广告畅读|上万好书免广告，享受纯净阅读环境"));
        vip.findViewById(R.id.act_open_vip_other_go_meal).performClick();
        ListView plans = (ListView) vip.findViewById(R.id.act_open_vip_other_meal_list);
        plans.measure(0, 0);
        plans.layout(0, 0, 1080, 1920);
        // The row's place among the list's children is passed to the click as both position and
        // id.
        int quarter = plans.indexOfChild(rowWith(plans, "季度会员|68元|48元"));
        // The latest dialog is remembered before the click, so the wait below can tell a new
        // dialog from this one.
        final Dialog loading = ShadowDialog.getLatestDialog();
        plans.performItemClick(plans.getChildAt(quarter), quarter, quarter);

        // without WeChat the plan goes to Alipay; the pay stand-in answers unpaid and the user is no VIP
        assertEquals(View.GONE, vip.findViewById(R.id.act_open_vip_other_meal).getVisibility());
        // Waits for a dialog other than the remembered one that is no longer showing, which marks
        // the end of the payment attempt.
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != loading && !ShadowDialog.getLatestDialog().isShowing()));
        assertTrue(shownTexts(vip.findViewById(android.R.id.content)).contains("你还不是VIP哦"));
    }

    @Test
    public void signingInTodayShowsTheRewardThatTheServerGave() throws Exception {
        User u = member();
        logIn(u);
        final SignDetailActivity sign = Robolectric.buildActivity(SignDetailActivity.class).setup().get();
        // The submit view's tag is set once the sign status loads, and it must be 0 before
        // signing.
        assertTrue(idleUntil(() -> sign.findViewById(R.id.sign_submit).getTag() != null));
        assertEquals(0, sign.findViewById(R.id.sign_submit).getTag());
        sign.findViewById(R.id.sign_submit).performClick();
        assertTrue(idleUntil(() -> "2代金券".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertEquals(1, u.signDays.size());
        // The server must record one sign day and 5 beans for the user.
        assertEquals(5, u.bean);
    }

    @Test
    public void aRepairWithoutEnoughCoinsAsksToRechargeAndItsOkOpensTheRechargeScreen() throws Exception {
        // a Wednesday on the server's clock: Monday and Tuesday are left to repair
        Calendar wednesday = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        wednesday.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        wednesday.set(Calendar.HOUR_OF_DAY, 12);
        // The offset from the real clock to noon on this week's Wednesday in GMT+8, with minutes
        // and seconds kept from now. For example, Friday 09:00 gives about minus 45 hours.
        Data.clockShift = wednesday.getTimeInMillis() - System.currentTimeMillis();
        logIn(member());
        final SignDetailActivity sign = signScreen();
        // The first click signs today. Once the button reads 补签, the second click opens the repair
        // card.
        sign.findViewById(R.id.sign_submit).performClick();
        assertTrue(idleUntil(() -> text(sign, R.id.sign_submit).startsWith("补签")));
        sign.findViewById(R.id.sign_submit).performClick();

        // a tap on the repair card's line leaves the card open (only one beside the card closes it)
        View tip = sign.getWindow().getDecorView().findViewById(R.id.sign_repair_tip01);
        // Lets the card settle before its position in the window is read.
        MainScreensTest.idle(100);
        int[] at = new int[2];
        tip.getLocationInWindow(at);
        // The centre of the tip line, in window coordinates.
        float x = at[0] + tip.getWidth() / 2f, y = at[1] + tip.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A real down and up pair is dispatched through the decor view, so the card's touch
        // handling sees it, which performClick would bypass.
        sign.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        sign.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        MainScreensTest.idle(500);
        assertTrue(tip.isShown());
        // Cleared so the activity checked below is the one the dialog's 确定 starts.
        shadowOf(sign).clearNextStartedActivities();
        sign.getWindow().getDecorView().findViewById(R.id.sign_repair_submit).performClick();

        // the dialog's title and question come before its buttons
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("提示|余额不足，去充值|取消|确定|", shownTexts(dialog));
        assertTrue(clickText(dialog, "确定"));
        assertEquals(R1Activity.class.getName(), shadowOf(sign).getNextStartedActivity().getComponent().getClassName());
    }

    /** The colour that the user centre's avatar shows, 0 while it shows none (between two pictures). */
    private static int avatarColor(MainActivity main) {
        Drawable shown = ((ImageView) main.findViewById(R.id.fg_usre_center_head_view)).getDrawable();
        // Pixel (5,5) lies inside the bitmap. A drawable that is not a BitmapDrawable counts as 0,
        // which never equals Color.RED.
        return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap().getPixel(5, 5) : 0;
    }

    @Test
    public void aMembersAvatarShowsAgainInTheUserCentreWhenTheyLogBackInAfterAnotherUser() throws Exception {
        PathUtil.mkAllDirs(); // as the launcher does at each start
        User u = member();
        u.icon = "user_icons/200001.png";
        // A solid red 60x60 PNG is served at /GoodBooks/ plus the icon path, so any pixel of the
        // shown avatar reads Color.RED.
        Bitmap red = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        backend.data.file("/GoodBooks/" + u.icon, png.toByteArray(), "image/png");
        // The second user has no icon, so the avatar must change while they are logged in.
        User other = new User("200002");
        other.account = other.phone = "13900000002";
        other.password = "secret2";
        other.nickName = "Other";
        backend.data.users.put(other.id, other);
        logIn(u);
        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntent(RuntimeEnvironment.getApplication())).setup();
        // Tab 3 is the user centre, which holds the avatar and name views.
        main.get().selectTab(3);
        assertTrue(idleUntil(() -> avatarColor(main.get()) == Color.RED));

        // 切换账号 to the other user, who has no avatar, and back
        for (final User next : new User[]{other, u}) {
            main.pause();
            logIn(next);
            main.resume();
            assertTrue(idleUntil(() -> next.nickName.equals(text(main.get(), R.id.fg_usre_center_user_name))));
        }
        // After switching back, the red avatar must return.
        assertTrue(idleUntil(() -> avatarColor(main.get()) == Color.RED));
    }

    @Test
    public void theUserCentresAvatarSitsBelowTheClearStatusBarThatItsTabDrawsUnder() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        main.selectTab(3);
        final View avatar = main.findViewById(R.id.fg_usre_center_head_view);
        assertTrue(idleUntil(() -> avatar.isShown() && avatar.getHeight() > 0));
        int[] at = new int[2];
        avatar.getLocationInWindow(at);
        // The avatar's top must not be above the height of the system status bar, read from the
        // framework's status_bar_height dimension.
        assertTrue(at[1] >= main.getResources().getDimensionPixelSize(
                main.getResources().getIdentifier("status_bar_height", "dimen", "android")));
    }

    @Test
    public void aVipMembersFlagShowsInOrangeInTheUserCentre() throws Exception {
        User u = member();
        // VIP days bought on another phone
        u.vipStart = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
        u.vipEnd = u.vipStart + 31 * 24 * 60 * 60 * 1000L;
        logIn(u);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        main.selectTab(3);
        final ImageView flag = (ImageView) main.findViewById(R.id.fg_usre_center_head_flag_iv);
        // The flag's colour filter must be a PorterDuffColorFilter carrying the opaque colour
        // 0xFFF59739.
        assertTrue(idleUntil(() -> flag.getColorFilter() instanceof PorterDuffColorFilter
                && ((PorterDuffColorFilter) flag.getColorFilter()).getColor() == 0xFFF59739));
        assertTrue(idleUntil(() -> flag.isShown() && flag.getDrawable() != null && flag.getHeight() > 0));
    }

    /** Clicks the clickable view that holds the text. */
    static boolean clickText(View v, String text) {
        // The whole text must match exactly. Views are searched depth first and the first match is
        // clicked.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            // Climbs to the nearest ancestor with a click listener, since a label inside a
            // clickable row has none. If no ancestor has one, the top view's performClick result
            // is returned.
            while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            return v.performClick();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (clickText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        // No view under v holds the text, so nothing was clicked.
        return false;
    }
}
