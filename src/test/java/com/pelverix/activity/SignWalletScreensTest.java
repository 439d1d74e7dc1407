/*
 * Drives the sign-in page, its repair and draw, its task rows, the voucher and exchange screens,
 * the gold-bean page and the recharge and newcomer lists through Robolectric, then checks both
 * what the views show and what the backend's User record holds. Each test starts from a member
 * logged in with 100 coins by loggedIn. Several tests move Data.clockShift so the backend's clock
 * lands on a chosen weekday in GMT+8, which decides which days count as this week's and which are
 * left to repair. The helpers signToday, signedWithItsBooks and row open or lay out the page, and
 * idleUntil waits for the backend's replies before a check runs.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.ah3.WrapRecyclerView;
import com.pelverix.util.AppPreferences;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Data;
import server.User;

/** Sign-in, repair, the sign-in page's tasks and the wallet's screens, each from its screen, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignWalletScreensTest extends ScreenServer {

    /**
     * The app's day boundary. Both the clock shifts and the expected yyyy-MM-dd keys of signDays
     * are computed in this zone, so a key matches what the backend records whatever the machine's
     * own zone is.
     */
    private static final TimeZone APP_DAYS = TimeZone.getTimeZone("GMT+8");

    /**
     * The backend record of the member logged in before each test. Tests seed it (signDays,
     * readSeconds, vouchers) before opening a screen, and read coin, coupon, bean and signDays
     * afterwards to confirm what an action changed.
     */
    private User user;

    /** A member with coins, logged in on the login screen with the phone and password. */
    @Before
    public void loggedIn() throws Exception {
        // Passes null user info under "test" before the authenticator is registered, so the login
        // below does not start from a cached account.
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
        // Gives the member 100 coins; the repair test expects 50 of them to be taken.
        user = loggedInMember(100);
    }

    /** Moves the server's clock to this week's Wednesday, 00:30 in GMT+8: still Tuesday on a machine west of it, as this one in UTC. */
    private static void serverClockAtWednesdayNight() {
        // Setting DAY_OF_WEEK keeps the current week, and seconds and milliseconds stay as they
        // are now. Example: 00:30 on Wednesday in GMT+8 is 16:30 on Tuesday in UTC.
        Calendar at = Calendar.getInstance(APP_DAYS);
        at.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        at.set(Calendar.HOUR_OF_DAY, 0);
        at.set(Calendar.MINUTE, 30);
        // The offset is target minus now, so Data.clock() reads the chosen moment from here on.
        Data.clockShift = at.getTimeInMillis() - System.currentTimeMillis();
    }

    /**
     * Precondition: today is not yet signed, so the button reads "今日签到". The toast ending in "代金券"
     * appears only once the backend's reply has been handled, so callers can check its effects
     * after this returns.
     */
    private static void signToday(SignDetailActivity sign) throws Exception {
        assertEquals("今日签到", text(sign, R.id.sign_submit));
        sign.findViewById(R.id.sign_submit).performClick();
        assertTrue(idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("代金券")));
    }

    @Test
    public void aDaySignedIsSignedOnTheScreenAndTheServerAlikeAfterMidnightInTheAppsZone() throws Exception {
        serverClockAtWednesdayNight();
        signToday(signScreen());

        // back on the page: Wednesday is signed, Monday and Tuesday are left to repair
        assertEquals("补签2天", text(signScreen(), R.id.sign_submit));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(APP_DAYS);
        // The only stored day must be the GMT+8 date of the backend's clock (Wednesday), not the
        // machine's UTC date (Tuesday).
        assertEquals(day.format(new Date(Data.clock())), user.signDays.iterator().next());
        assertEquals(1, user.signDays.size());
    }

    @Test
    public void aRepairTakesThePriceThatItsButtonShows() throws Exception {
        serverClockAtWednesdayNight();
        SignDetailActivity sign = signScreen();
        signToday(sign);
        // Signing Wednesday leaves Monday and Tuesday unsigned, so the button switches to offering
        // a 2-day repair.
        assertEquals("补签2天", text(sign, R.id.sign_submit));
        sign.findViewById(R.id.sign_submit).performClick();

        View decor = sign.getWindow().getDecorView();
        TextView submit = (TextView) decor.findViewById(R.id.sign_repair_submit);
        assertEquals("本周可补签2天", ((TextView) decor.findViewById(R.id.sign_repair_tip01)).getText().toString());
        // The price on the panel, 50 coins for the 2 days, must be what the backend takes: 100 −
        // 50 = 50 left at the end.
        assertEquals("50 金币补签", submit.getText().toString());
        submit.performClick();
        // Monday and Tuesday are added to Wednesday: 1 + 2 = 3 signed days.
        assertTrue(idleUntil(() -> user.signDays.size() == 3));
        assertEquals(50, user.coin);
    }

    @Test
    public void aFullWeeksDrawGivesTheVouchersItsPrizeNames() throws Exception {
        Calendar at = Calendar.getInstance(APP_DAYS);
        at.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        at.set(Calendar.HOUR_OF_DAY, 12);
        // Sunday at noon in GMT+8 is the last day of the app's week, so signing it can complete
        // the week.
        Data.clockShift = at.getTimeInMillis() - System.currentTimeMillis();
        // Monday to Thursday were signed; Friday and Saturday are repaired for 50 coins
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(APP_DAYS);
        // back = 6, 5, 4 and 3 days before Sunday give Monday, Tuesday, Wednesday and Thursday.
        for (int back = 6; back >= 3; back--) {
            user.signDays.add(day.format(new Date(at.getTimeInMillis() - back * 86400000L)));
        }
        SignDetailActivity sign = signScreen();
        // Sunday is signed: 5 days. The repair button then covers Friday and Saturday.
        signToday(sign);
        sign.findViewById(R.id.sign_submit).performClick();
        sign.getWindow().getDecorView().findViewById(R.id.sign_repair_submit).performClick();
        // 4 seeded + Sunday + 2 repaired = 7.
        assertTrue(idleUntil(() -> user.signDays.size() == 7));

        // The page is opened again so the button reflects the full week and offers the draw.
        sign = signScreen();
        assertEquals("立即抽奖", text(sign, R.id.sign_submit));
        // read once the repair's reply is in: the server adds its vouchers after its days
        final int before = user.coupon;
        sign.findViewById(R.id.sign_submit).performClick();
        // The draw starts an activity for a result; RESULT_OK with an empty Intent is handed
        // straight back, as if that screen had returned.
        shadowOf(sign).receiveResult(shadowOf(sign).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        final SignDetailActivity drawn = sign;
        assertTrue(idleUntil(() -> "分享好运".equals(text(drawn, R.id.sign_submit))));
        assertTrue(shownTexts(drawn.getWindow().getDecorView()).contains("恭喜您本周抽得100代金券"));
        // The coupon gain must equal the 100 named in the prize text.
        assertEquals(before + 100, user.coupon);
    }

    @Test
    public void theReadingTimeRowOfTheSignInPageExchangesTheWeeksReading() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(APP_DAYS);
        // 1800 seconds read today, keyed by the GMT+8 date as the backend keys them; the exchange
        // screen below is expected to offer 10 vouchers and 5 beans for it.
        user.readSeconds.put(day.format(new Date()), 1800);
        final SignDetailActivity sign = signScreen();
        // The pull-to-refresh frame wraps the page's list; getContentView reaches the
        // WrapRecyclerView that holds the task rows.
        final WrapRecyclerView list = (WrapRecyclerView) ((PtrFrameLayout) sign.findViewById(R.id.act_sign_detail_ptr)).getContentView();
        assertTrue(idleUntil(() -> row(list, "时长兑换代金券") != null));
        row(list, "时长兑换代金券").performClick();

        // A one-element array lets the lambda store the intent it finds, since a lambda can only
        // capture effectively final locals.
        final Intent[] next = new Intent[1];
        assertTrue(idleUntil(() -> (next[0] = shadowOf(sign).getNextStartedActivity()) != null));
        final ReadTimeExChangeActivity exchange = Robolectric.buildActivity(ReadTimeExChangeActivity.class, next[0]).setup().get();
        assertTrue(idleUntil(() -> text(exchange, R.id.act_read_time_ex_num).contains("当前可兑换 10 代金券 + 5 金豆")));
        exchange.findViewById(R.id.act_read_time_ex_button).performClick();
        // the server keeps the vouchers, then the beans
        assertTrue(String.valueOf(user.bean), idleUntil(() -> user.coupon == 10 && user.bean == 5));
    }

    @Test
    public void aCardUnderMoreOnTheSignInPageOpensItsPage() throws Exception {
        final SignDetailActivity sign = signScreen();
        final WrapRecyclerView list = (WrapRecyclerView) ((PtrFrameLayout) sign.findViewById(R.id.act_sign_detail_ptr)).getContentView();
        assertTrue(idleUntil(() -> row(list, "更多精彩") != null));
        View card = null;
        // Keeps the last child whose whole shown text is exactly "邀请好友|". The exact match picks a
        // card carrying only that label, not a row that merely contains it.
        for (int i = 0; i < list.getChildCount(); i++) {
            card = "邀请好友|".equals(shownTexts(list.getChildAt(i))) ? list.getChildAt(i) : card;
        }
        // Drains the intents the page has already started, so the next read returns only the one
        // the card click starts.
        while (shadowOf(sign).getNextStartedActivity() != null) {
        }
        card.performClick();
        Intent web = shadowOf(sign).getNextStartedActivity();
        assertEquals(BarHasSharedWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("邀请好友", web.getStringExtra("title"));
    }

    @Test
    public void aCodeTypedOnTheExchangeScreenGivesItsVouchers() throws Exception {
        final UserExchangeCenterActivity exchange = Robolectric.buildActivity(UserExchangeCenterActivity.class).setup().get();
        final EditText code = (EditText) exchange.findViewById(R.id.act_exchange_center_code_edi);
        // the field, asking for the code, lies above the button that sends it
        laidOutTexts(exchange.getWindow().getDecorView());
        assertEquals("请输入兑换码", code.getHint().toString());
        assertTrue(code.getBottom() <= exchange.findViewById(R.id.act_exchange_center_exchange_btn).getTop());
        code.setText("READ2026GIFT");
        // The button is enabled only once the field holds a code.
        assertTrue(exchange.findViewById(R.id.act_exchange_center_exchange_btn).isEnabled());
        exchange.findViewById(R.id.act_exchange_center_exchange_btn).performClick();
        // The field is cleared after a successful exchange, which marks the reply as handled; the
        // code grants 50 vouchers to a member who had none.
        assertTrue(idleUntil(() -> code.getText().length() == 0));
        assertEquals(50, user.coupon);
        // the result's card opens the vouchers it went to
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_exchange_success_center).performClick();
        assertEquals(MyVouchersActivity.class.getName(), shadowOf(exchange).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aVoucherRowOpensTheVouchersThatEndOnItsDayOnly() throws Exception {
        // The sign-in grants 2 vouchers; with the code's 50 the member holds 52.
        signToday(signScreen());
        final UserExchangeCenterActivity exchange = Robolectric.buildActivity(UserExchangeCenterActivity.class).setup().get();
        ((EditText) exchange.findViewById(R.id.act_exchange_center_code_edi)).setText("READ2026GIFT");
        exchange.findViewById(R.id.act_exchange_center_exchange_btn).performClick();
        assertTrue(idleUntil(() -> user.coupon == 52));

        // the sign-in's 2 vouchers end in 7 days, the code's 50 in 30, each row's count named: the first row opens the first alone
        final MyVouchersActivity vouchers = Robolectric.buildActivity(MyVouchersActivity.class).setup().get();
        final android.widget.ListView list = (android.widget.ListView) vouchers.findViewById(R.id.act_vouchers_list);
        assertTrue(laidOutTexts(list), idleUntil(() -> laidOutTexts(list).contains("|50|代金券|")));
        // Position getHeaderViewsCount() is the first data row, past any header views.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        final MyVouchersDetailActivity detail = Robolectric.buildActivity(MyVouchersDetailActivity.class,
                shadowOf(vouchers).getNextStartedActivity()).setup().get();
        final View rows = detail.findViewById(R.id.act_my_detail_vouchers_list);
        assertTrue(idleUntil(() -> laidOutTexts(rows).contains("来自:签到")));
        // The detail lists only vouchers ending on the row's day, so the code's voucher, which
        // ends later, must be absent.
        assertFalse(laidOutTexts(rows), laidOutTexts(rows).contains("兑换码"));
    }

    @Test
    public void aVoucherThatEndedUnspentShowsTheEndedStamp() throws Exception {
        User.Voucher ended = new User.Voucher();
        // left equals coupon, so the voucher is unspent, and its end date is one day in the past.
        ended.coupon = ended.left = 20;
        ended.source = "签到";
        ended.endDate = System.currentTimeMillis() - 86400000L;
        ended.addTime = ended.endDate - 7 * 86400000L;
        user.vouchers.add(ended);
        final MyVouchersActivity vouchers = Robolectric.buildActivity(MyVouchersActivity.class).setup().get();
        final android.widget.ListView list = (android.widget.ListView) vouchers.findViewById(R.id.act_vouchers_list);
        assertTrue(idleUntil(() -> laidOutTexts(list).contains("|20|")));
        // The first data row sits after the header views among the list's children.
        ImageView stamp = (ImageView) list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.item_vouchers_status);
        // Compares the resource id the stamp drawable was created from, not its pixels.
        assertEquals(R.drawable.icon_vouchers_overd, shadowOf(stamp.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theGoldBeansPageListsTheBeansOfASignInAndNotItsVouchers() throws Exception {
        signToday(signScreen());
        final MyGoldBeansActivity beans = Robolectric.buildActivity(MyGoldBeansActivity.class).setup().get();
        final View content = beans.findViewById(android.R.id.content);
        // Waits for the list's end marker, so every row has loaded before the checks on what is
        // present and absent.
        assertTrue(idleUntil(() -> laidOutTexts(content).contains("没有更多了")));
        assertTrue(laidOutTexts(content), laidOutTexts(content).contains("签到（金豆）|"));
        assertFalse(laidOutTexts(content), laidOutTexts(content).contains("代金券"));
    }

    @Test
    public void theSignInsBooksAddedToTheShelfShowAsAddedAtTheNextUsersSignIn() throws Exception {
        // nth is 1: this is the first sign-in page opened, so one recommendation request is
        // enough.
        TextView add = signedWithItsBooks(Robolectric.buildActivity(SignDetailActivity.class).setup().get(), 1);
        assertEquals("全部加入书架", add.getText().toString());
        add.performClick();
        assertTrue(idleUntil(() -> "已加入书架！".equals(ShadowToast.getTextOfLatestToast())));

        // another member signs in on this phone, whose shelf holds the books already; back on the page they show as added
        member("13800000009");
        // The second page opened; its recommendation request is the second counted by the backend.
        ActivityController<SignDetailActivity> page = Robolectric.buildActivity(SignDetailActivity.class).setup();
        final TextView again = signedWithItsBooks(page.get(), 2);
        // Pausing and resuming the page makes it recheck its books against the new member's shelf.
        page.pause().resume();
        assertTrue(idleUntil(() -> "均已加入书架".equals(again.getText().toString()) && !again.isEnabled()));
    }

    /** Signs today once the page (the nth opened) has loaded, its recommended books with it; the award panel's add-all button, once they show in it. */
    private TextView signedWithItsBooks(final SignDetailActivity sign, final int nth) throws Exception {
        final WrapRecyclerView list = (WrapRecyclerView) ((PtrFrameLayout) sign.findViewById(R.id.act_sign_detail_ptr)).getContentView();
        // Waits for three things: a tag set on the submit button, at least nth recommendation
        // requests in the backend's cumulative count, and the 更多精彩 row drawn. The count is shared
        // across the whole test, so nth keeps a second page from being satisfied by the first
        // page's request.
        assertTrue(idleUntil(() -> sign.findViewById(R.id.sign_submit).getTag() != null
                && backend.data.count("/get_signrecommend_ations") >= nth && row(list, "更多精彩") != null));
        signToday(sign);
        final TextView add = (TextView) sign.getWindow().getDecorView().findViewById(R.id.sign_award_change_btn);
        assertTrue(idleUntil(add::isShown));
        return add;
    }

    @Test
    public void aRechargeLevelWithAGiftShowsItsVouchers() throws Exception {
        R1Activity recharge = Robolectric.buildActivity(R1Activity.class).setup().get();
        final WrapRecyclerView levels = (WrapRecyclerView) recharge.findViewById(R.id.act_goldcoin_recharge_lv);
        // More items than the headers plus one means the levels have loaded.
        assertTrue(idleUntil(() -> levels.getAdapter() != null && levels.getAdapter().getItemCount() > levels.getHeaderViewCount() + 1));
        View gift = row(levels, "3000金币");
        // Only a level with a gift shows the voucher line and its price; the 600 level has no "元|"
        // text at all.
        assertTrue(shownTexts(gift).contains("+300代金券|"));
        assertTrue(shownTexts(gift).contains("|3元|"));
        assertFalse(shownTexts(gift).contains("song"));
        assertFalse(shownTexts(row(levels, "600金币")).contains("元|"));
    }

    @Test
    public void theNewcomerGiftIsTakenFromItsRow() throws Exception {
        final NewcomerWelfareActivity welfare = Robolectric.buildActivity(NewcomerWelfareActivity.class).setup().get();
        final android.widget.ListView list = (android.widget.ListView) welfare.findViewById(R.id.act_welfare_list);
        // Waits until rows past the headers exist.
        assertTrue(idleUntil(() -> list.getAdapter().getCount() > list.getHeaderViewsCount()));
        // the first row is the 新人礼包, taken at once by a new user
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        // Taking the newcomer gift adds 50 vouchers to a member who had none.
        assertTrue(idleUntil(() -> user.coupon == 50));
        assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).contains("领取失败"));
    }

    /** The row of a list that shows the text, laid out as on a tall screen; null when none does. */
    private static View row(RecyclerView list, String text) {
        // Measures and lays the list out at an exact 1080×8000 so the RecyclerView creates
        // children for rows far down. Only laid-out children are searched, and the first whose
        // shown text contains the text is returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shownTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
