/*
 * Runs the account and wallet tasks against the inherited backend, then reads the backend's data
 * to check the results. register and signUp, which other test classes also call, take the login
 * screen's three steps. They check the name, which leaves an SMS code in the backend, then
 * validate that code, then bind a password. The tests cover a code used twice and failed logins
 * that store nothing. They also cover a purchase that is refused and then paid from coupons won
 * with an exchange code, and reading time exchanged for coupons once. Logging out before each test
 * keeps a user from leaking between tests.
 */
package com.pelverix.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.AccountManager;
import android.content.Context;

import com.pelverix.activity.LoginActivityNew;
import com.pelverix.activity.ScreenServer;
import com.pelverix.model.UserInfo2;
import com.pelverix.util.AppPreferences;

import ads.RewardItem;

import app.api.BookApi;
import app.api.UserService;
import app.exception.ParseException;

import com.pelverix.model.Book;
import com.pelverix.model.CoinPurchase;
import com.pelverix.model.ExchangeStatus;
import com.pelverix.model.ReadLog;
import com.pelverix.model.RewardBalance;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AppServer;
import server.Books;

/** Accounts and the wallet on the server: an SMS code is checked once, a wrong password or an unknown user logs nobody in, a low balance is refused, an exchange code and a week's reading pay out once. */
@RunWith(RobolectricTestRunner.class)
public class AccountTasksTest extends ScreenServer {

    private static final String PHONE = "13800000000";

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void loggedOut() {
        // The stored user lives as long as the process, so one an earlier test kept is logged out.
        AppPreferences.setUserInfo2(null, "test");
    }

    /** Registers a phone with the password "secret" as the login screen does: a code, checked, then a password. */
    public static void register(AppServer backend, String phone) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Must run first: the validation step reads the code that this call left in the backend's
        // sms map under the phone.
        assertTrue((Boolean) new UsernameCheckTask(ctx, phone).call());
        assertTrue((Boolean) new ValidateCodeTask(ctx, "86", phone, backend.data.sms.get(phone), 1).call());
        // Register binds the password "secret", which signUp then logs in with.
        assertTrue((Boolean) new UserBindTask(ctx, "secret", UserBindTask.BindType.Register, phone).call());
    }

    /** A new user, registered and logged in through the app's own paths. */
    public static UserInfo2 signUp(AppServer backend, String phone) throws Exception {
        register(backend, phone);
        // A successful login stores the user in AppPreferences; tasks given only a context, such
        // as AwardBookTask, then act for this user.
        return new UserLoginTask(RuntimeEnvironment.getApplication(), phone, "secret", "test").call();
    }

    /**
     * fail() throws AssertionError, which is not an Exception, so a task that returns normally
     * fails the test and is not caught here.
     */
    private static void assertFails(String message, Callable<?> task) {
        try {
            task.call();
            fail();
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void aCodeIsCheckedOnce() throws Exception {
        assertTrue((Boolean) new UsernameCheckTask(ctx, PHONE).call());
        String code = backend.data.sms.get(PHONE);
        // The wrong code is "000000", or "1" if the backend happened to issue "000000", so it can
        // never match.
        assertFails("验证码错误", new ValidateCodeTask(ctx, "86", PHONE, "000000".equals(code) ? "1" : "000000", 1));
        assertTrue((Boolean) new ValidateCodeTask(ctx, "86", PHONE, code, 1).call());
        // The code that just passed is refused the second time, so a code is used up once it is
        // accepted.
        assertFails("验证码错误", new ValidateCodeTask(ctx, "86", PHONE, code, 1));
    }

    @Test
    public void wrongPasswordOrUnknownUserKeepsNothing() throws Exception {
        register(backend, PHONE);
        assertFails("密码错误", new UserLoginTask(ctx, PHONE, "bad", "test"));
        // An unknown number with the right password gets its own message, not the wrong-password
        // one.
        assertFails("无效的用户名", new UserLoginTask(ctx, "13900000000", "secret", "test"));
        // After both failures, no user is stored in preferences and no account of the app's type
        // exists in AccountManager.
        assertNull(AppPreferences.getUserInfo());
        assertEquals(0, AccountManager.get(ctx).getAccountsByType(LoginActivityNew.getAccountType()).length);
    }

    @Test
    public void aLowBalanceIsRefusedAndACodesVouchersPayOnce() throws Exception {
        String userId = signUp(backend, PHONE).getUserID();
        Book book = new Book();
        book.setBookID("1002");
        BookApi api = new BookApi();
        try {
            // A new user has no coupons, so buying chapter 100203 throws ParseException with the
            // backend's reason.
            api.purchaseChapters(book, userId, Arrays.asList("100203"), "test", false, false);
            fail();
        } catch (ParseException e) {
            assertEquals("余额不足", e.getMessage());
        }

        assertEquals(50, ((RewardItem) new AwardBookTask(ctx, "READ2026GIFT").call()).getCoupon());
        try {
            new AwardBookTask(ctx, "READ2026GIFT").call();
            fail();
        } catch (Exception usedOnce) {
            assertEquals(50, backend.data.users.get(userId).coupon);
        }

        // Two chapters cost 40 coupons: 50 - 40 leaves the 10 that getBalance reports below.
        CoinPurchase bought = api.purchaseChapters(book, userId, Arrays.asList("100203", "100204"), "test", false, false);
        assertEquals(40, bought.getBuyCoupon());
        // The returned content for the first chapter matches the text the backend holds for
        // 100203.
        assertEquals(Books.chapter(Books.book(backend.data, "1002"), "100203").get("text").getAsString(),
                bought.getContentlist().get(0).getContent());
        assertEquals(Arrays.asList("100203", "100204"), api.getPurchasedChapterIds("1002", userId, 0));
        assertEquals(10, UserService.getInstance().getBalance().getCoupon());
    }

    @Test
    public void readingTimeReportedIsExchangedOnce() throws Exception {
        String userId = signUp(backend, PHONE).getUserID();
        // Timestamps from the current time make both logs count toward this week's total.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        new BookApi().addReadTime("m1", Arrays.asList(new ReadLog("1001", 1000, now), new ReadLog("1002", 900, now)));
        ExchangeStatus before = (ExchangeStatus) new GetUserWeekReadTimesTask(ctx).call();
        // 1000 + 900 = 1900, the sum of the two reported logs.
        assertEquals(1900, before.getReadTimes());
        assertTrue(before.getCanExchangeCoupon() > 0);

        RewardBalance got = (RewardBalance) new ReadTimeExchangeCouponTask(ctx).call();
        assertEquals(before.getCanExchangeCoupon(), got.getCoupon());
        assertEquals(got.getCoupon(), backend.data.users.get(userId).coupon);
        // A second exchange returns null, and the status then shows no coupons left to exchange.
        assertNull(new ReadTimeExchangeCouponTask(ctx).call());
        assertEquals(0, ((ExchangeStatus) new GetUserWeekReadTimesTask(ctx).call()).getCanExchangeCoupon());
    }
}
