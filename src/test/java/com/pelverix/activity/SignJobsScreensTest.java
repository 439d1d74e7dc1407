/*
 * Drives sign-in, its task list, the gold-bean share, code exchange, the invite banner and VIP
 * repair pricing through Robolectric screens, then checks both the screens and the member's
 * record. Before each test, stored user info is cleared and a member is logged in with 100 coins;
 * that record is kept in user, and tests poll its bean, coupon, coin and signDays fields until the
 * screens' actions reach it. taskOpened and repairAfterSigning chain taps on the sign-in page,
 * while Data.clockShift moves the clock to a chosen weekday before the repair days are counted.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.ah3.WrapRecyclerView;
import com.pelverix.util.AppPreferences;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.Data;
import server.User;

/** Sign-in, its tasks and exchanges from the screens that start them, and the counts they leave, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignJobsScreensTest extends ScreenServer {

    /**
     * The member's record from loggedInMember. Assertions read its bean, coupon, coin and signDays
     * counts after each action.
     */
    private User user;

    /** A member with coins, logged in on the login screen with the phone and password. */
    @Before
    public void loggedIn() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        AppPreferences.setHobbySelected2(true, "test");
        registerAuthenticator();
        // Starts the member with 100 coins, which the repair test spends down to 75 and then 25.
        user = loggedInMember(100);
    }

    /** The sign-in page's task row whose name is given, once the tasks show; tapped, the screen it starts. */
    private static Intent taskOpened(final SignDetailActivity sign, String name) throws Exception {
        // The task rows sit in the WrapRecyclerView that serves as the pull-to-refresh frame's
        // content.
        final WrapRecyclerView list = (WrapRecyclerView) ((PtrFrameLayout) sign.findViewById(R.id.act_sign_detail_ptr)).getContentView();
        assertTrue(idleUntil(() -> laidOutTexts(list).contains(name + "|")));
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row matches when its shown text starts with the name followed by '|', and every
            // matching row is clicked.
            if (shownTexts(list.getChildAt(i)).startsWith(name + "|")) {
                list.getChildAt(i).performClick();
            }
        }
        // A one-element array lets the lambda keep the intent. getNextStartedActivity consumes it,
        // so the value caught inside the wait is the only copy.
        final Intent[] next = new Intent[1];
        assertTrue(idleUntil(() -> (next[0] = shadowOf(sign).getNextStartedActivity()) != null));
        return next[0];
    }

    /** WeChat installed on the device: the app it shares text to. */
    static void wechatInstalled() {
        // Registers a resolver entry so that ACTION_SEND text/plain intents aimed at
        // com.tencent.mm resolve, which lets the share panel list 微信.
        ResolveInfo wechat = new ResolveInfo();
        wechat.activityInfo = new ActivityInfo();
        wechat.activityInfo.packageName = "com.tencent.mm";
        wechat.activityInfo.name = "com.tencent.mm.ShareActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.tencent.mm"), wechat);
    }

    @Test
    public void theGoldBeansTaskSharesTheBalanceThroughAPlatformOfItsPanelForTheDaysBeans() throws Exception {
        wechatInstalled();
        Intent opened = taskOpened(signScreen(), "我的金豆");
        Robolectric.buildActivity(MyGoldBeansActivity.class, opened).setup();

        // opened from the sign-in page, the page offers its share panel: its words, then the platforms
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog panel = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView platforms = panel.getListView();
        assertTrue(shownTexts(panel.getWindow().getDecorView()), laidOutTexts(panel.getWindow().getDecorView()).contains("好书免费读|微信|"));
        // Clicks the panel's first platform, which the text check above shows is 微信.
        platforms.performItemClick(null, 0, 0);
        // The share is only counted once the server-side bean balance reaches 10.
        assertTrue(idleUntil(() -> user.bean == 10));
        assertTrue(idleUntil(() -> laidOutTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("恭喜获得10金豆")));
    }

    @Test
    public void theShelfsSignInNamesTheDaysVouchersAndTheUserCentreCountsThem() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntent(RuntimeEnvironment.getApplication())).setup();
        MainActivity main = app.get();
        main.findViewById(R.id.fg_book_shelf_jump_sign).performClick();
        final SignDetailActivity sign = Robolectric.buildActivity(SignDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The submit button reads 今日签到 only once the page has loaded an unsigned day, so the tap
        // below acts as a sign-in.
        assertTrue(idleUntil(() -> "今日签到".equals(text(sign, R.id.sign_submit))));
        sign.findViewById(R.id.sign_submit).performClick();

        // the award card names what the day gave: its vouchers, as the toast does
        final View award = sign.getWindow().getDecorView().findViewById(R.id.sign_award_number_layout);
        // Waits until the server has recorded 2 vouchers and the award card is visible, then
        // checks that the card names the same amount.
        assertTrue(idleUntil(() -> user.coupon == 2 && award.isShown()));
        assertEquals("2|代金券|", shownTexts(award));

        // back on 我的, the vouchers and beans that the day gave are counted
        sign.finish();
        // Tab 3 is the user centre. Pausing and resuming the activity makes it reload the counts
        // shown in its header.
        main.selectTab(3);
        app.pause().resume();
        final View header = main.findViewById(R.id.fg_user_center_list_view);
        // The header must show both the 5 beans and the 2 vouchers that the sign-in gave.
        assertTrue(idleUntil(() -> laidOutTexts(header).contains("我的金豆（5）|") && laidOutTexts(header).contains("代金券|2|")));
    }

    @Test
    public void aCodeExchangedFromMyAccountNamesItsVouchersAndTheAccountCountsThem() throws Exception {
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        main.selectTab(3);
        final View account = main.findViewById(R.id.fg_usre_center_head_view_account_layout);
        assertTrue(idleUntil(account::isShown));
        account.performClick();
        ActivityController<MyAccountActivity> mine = Robolectric.buildActivity(MyAccountActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        final MyAccountActivity my = mine.get();
        // Vouchers start at 0 for this member, so the 50 checked later come only from the
        // exchange.
        assertTrue(idleUntil(() -> "0".equals(text(my, R.id.act_user_account_vouchers_tv))));
        my.findViewById(R.id.act_user_account_exchange_layout).performClick();
        final Intent[] next = new Intent[1];
        assertTrue(idleUntil(() -> (next[0] = shadowOf(my).getNextStartedActivity()) != null));
        UserExchangeCenterActivity exchange = Robolectric.buildActivity(UserExchangeCenterActivity.class, next[0]).setup().get();
        ((EditText) exchange.findViewById(R.id.act_exchange_center_code_edi)).setText("READ2026GIFT");
        exchange.findViewById(R.id.act_exchange_center_exchange_btn).performClick();

        // the result names what the code gave and until when
        assertTrue(idleUntil(() -> user.coupon == 50 && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_exchange_success_center) != null));
        String shown = laidOutTexts(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_exchange_success_center));
        // Only the start of the expiry is checked, so the test does not depend on the exact date
        // the server gives.
        assertTrue(shown, shown.startsWith("50|代金券|有效期至|20"));
        exchange.finish();
        // Pause and resume make the account screen reload its voucher count from the server.
        mine.pause().resume();
        assertTrue(idleUntil(() -> "50".equals(text(my, R.id.act_user_account_vouchers_tv))));
    }

    @Test
    public void theGoldBeansPagesInviteBannerOpensTheInvitation() throws Exception {
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        main.selectTab(3);
        final View beansEntry = main.findViewById(R.id.fg_usre_center_my_gold_bean_head_view);
        assertTrue(idleUntil(beansEntry::isShown));
        beansEntry.performClick();
        final Intent[] next = new Intent[1];
        assertTrue(idleUntil(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null));
        final MyGoldBeansActivity beans = Robolectric.buildActivity(MyGoldBeansActivity.class, next[0]).setup().get();
        final View banner = beans.findViewById(R.id.act_my_gold_beans_banner);
        // Waits until the banner has its tag before tapping it, since the test treats the tag as a
        // sign that the banner has loaded.
        assertTrue(idleUntil(() -> banner.getTag() != null));
        banner.performClick();
        Intent web = shadowOf(beans).getNextStartedActivity();
        // A missing intent is compared as null, so the test fails through an assertion rather than
        // a NullPointerException.
        assertEquals(BarHasSharedWebActivity.class.getName(), web == null ? null : web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").contains("/invite"));
    }

    /** A VIP's free repair day (免费补签) is one a week: a second repair that week takes the full price that its button shows. */
    @Test
    public void aVipsSecondRepairOfTheWeekTakesThePriceItsButtonShows() throws Exception {
        VipJobsScreensTest.paidVip();
        // Moves the clock to Wednesday noon in the current week at GMT+8 by storing the offset
        // from now in Data.clockShift. Monday and Tuesday are then the two missed days.
        Calendar at = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        at.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        at.set(Calendar.HOUR_OF_DAY, 12);
        Data.clockShift = at.getTimeInMillis() - System.currentTimeMillis();
        // Wednesday's sign plus two repaired days makes 3. The VIP's free day covers one of the
        // two missed days, so 25 coins are paid: 100 to 75.
        repairAfterSigning("25 金币补签", 3);
        assertEquals(75, user.coin);

        // Thursday and Friday missed: on Saturday the free day is taken
        at.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        Data.clockShift = at.getTimeInMillis() - System.currentTimeMillis();
        // Thursday and Friday are missed, and the week's free repair is used up, so both days cost
        // 25 each: 50 coins, 75 to 25, with 3 + 1 + 2 = 6 days signed.
        repairAfterSigning("50 金币补签", 6);
        assertEquals(25, user.coin);
    }

    /** Signs today on a new sign-in page, then repairs the missed days at the price its button shows. */
    private void repairAfterSigning(String price, final int days) throws Exception {
        final SignDetailActivity sign = signScreen();
        sign.findViewById(R.id.sign_submit).performClick();
        // After today is signed, the same button switches to offering the missed days as a repair,
        // and a second tap opens the repair view.
        assertTrue(idleUntil(() -> "补签2天".equals(text(sign, R.id.sign_submit))));
        sign.findViewById(R.id.sign_submit).performClick();
        TextView submit = (TextView) sign.getWindow().getDecorView().findViewById(R.id.sign_repair_submit);
        assertEquals(price, submit.getText().toString());
        submit.performClick();
        // The repair counts only once the server's signed-day total reaches the expected number.
        assertTrue(idleUntil(() -> user.signDays.size() == days));
    }
}
