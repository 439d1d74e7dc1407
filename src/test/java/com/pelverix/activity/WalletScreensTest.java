package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.concurrent.Callable;

import com.pelverix.R;
import com.pelverix.ah3.WrapRecyclerView;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.pay.PayChannel;
import com.pelverix.util.AppPreferences;
import com.soltebex.pay.PayUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.User;

/** The wallet's screens as a member goes through them, from the main screen, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WalletScreensTest extends ScreenServer {

    @Before
    public void aMember() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        AppPreferences.setHobbySelected2(true, "test");
        registerAuthenticator();
        noBooksKept();
        // a new install's payment way
        AppPreferences.setLastPayType(PayChannel.wxpay);
    }

    /**
     * 我的 → 金币 opens 充值中心; paid there with 支付宝 (the test's own call sets the pay stand-in
     * paid), the 3000金币 level brings its coins and 300 vouchers, which 我的 shows on coming back.
     */
    @Test
    public void aRechargePaidWithAlipayBringsItsCoinsAndVouchersToMyPage() throws Exception {
        User me = loggedInMember(0);
        ActivityController<MainActivity> page = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntent(RuntimeEnvironment.getApplication())).setup();
        page.get().selectTab(3);
        final View head = page.get().findViewById(R.id.fg_user_center_user_head_layout).getRootView();
        assertTrue(idleUntil(() -> shownTexts(head).contains("Reader|")));
        assertTrue(UserJobScreensTest.clickText(head, "金币"));
        R1Activity recharge = Robolectric.buildActivity(R1Activity.class, shadowOf(page.get()).getNextStartedActivity()).setup().get();

        levelOf3000PaidWithAlipay(recharge.getWindow().getDecorView(), me);

        // back on 我的 (which syncs the balance at most once in 2 s, and did on opening)
        Thread.sleep(2000);
        page.pause().resume();
        assertTrue(laidOutTexts(head), idleUntil(() -> laidOutTexts(head).contains("|金币|3000|代金券|300|")));
    }

    /**
     * On 充值中心 (a screen or the main screen's tab), 支付宝 picked in place of 微信 and the 3000金币 level paid (the
     * test's own call sets the pay stand-in paid), until the member holds its coins and 300 vouchers.
     */
    static void levelOf3000PaidWithAlipay(View screen, User me) throws Exception {
        final View way = screen.findViewById(R.id.act_r1_pay_type_selected_layout);
        assertTrue(idleUntil(() -> "微信|".equals(shownTexts(way))));
        way.performClick();
        ListView ways = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.act_goldcoin_recharge_pay_type_lv);
        laidOut(ways);
        ways.performItemClick(rowWith(ways, "支付宝"), 1, 0);
        assertEquals("支付宝|", shownTexts(way));
        WrapRecyclerView levels = (WrapRecyclerView) screen.findViewById(R.id.act_goldcoin_recharge_lv);
        levels.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        levels.layout(0, 0, 1080, 4000);
        View level = levels.getChildAt(levels.getHeaderViewCount() + 1);
        assertTrue(shownTexts(level), shownTexts(level).startsWith("3000金币|"));
        PayUtil.setPaid(true);
        try {
            level.performClick();
            assertTrue(idleUntil(() -> me.coin == 3000 && me.coupon == 300));
        } finally {
            PayUtil.setPaid(false);
        }
    }

    /**
     * 充值中心 started by the intent: its first level (600金币) tapped with the pay stand-in set paid, until the server has
     * credited the recharge (a reader waiting on it may spend the coins at once).
     */
    static void firstLevelPaid(Intent intent, User me) throws Exception {
        levelPaid(intent, 0, "600金币", () -> me.records.toString().contains("num=600, name=充值"));
    }

    /** 充值中心 started by the intent: its level at index (showing name) tapped with the pay stand-in set paid, until paid. */
    static void levelPaid(Intent intent, int index, String name, Callable<Boolean> paid) throws Exception {
        R1Activity recharge = Robolectric.buildActivity(R1Activity.class, intent).setup().get();
        WrapRecyclerView levels = (WrapRecyclerView) recharge.findViewById(R.id.act_goldcoin_recharge_lv);
        assertTrue(idleUntil(() -> levels.getAdapter().getItemCount() > levels.getHeaderViewCount() + index));
        levels.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        levels.layout(0, 0, 1080, 4000);
        View level = levels.getChildAt(levels.getHeaderViewCount() + index);
        assertTrue(shownTexts(level), shownTexts(level).contains(name));
        PayUtil.setPaid(true);
        try {
            level.performClick();
            assertTrue(idleUntil(paid));
        } finally {
            PayUtil.setPaid(false);
        }
    }

    /** A member without coins in 星辰之下's reader goes on past its free chapters: 充值中心 opens over the reader (its intent). */
    static Intent rechargeOpenedByTheReader(BookReadingActivityNew reader) throws Exception {
        reader.findViewById(R.id.layout_reader_progress_chapter_next).performClick();
        assertTrue(ReaderScreensTest.opened(reader, "她在抽屉里找到一叠旧信"));
        reader.findViewById(R.id.layout_reader_progress_chapter_next).performClick();
        final Intent[] next = new Intent[1];
        assertTrue(page(reader), idleUntil(() -> (next[0] = shadowOf(reader).getNextStartedActivity()) != null
                && R1Activity.class.getName().equals(next[0].getComponent().getClassName())));
        return next[0];
    }

    /**
     * Without coins, going on from 星辰之下's free chapters opens 充值中心 over the reader; a 600金币
     * recharge paid there with 支付宝 (the way chosen last time) buys the chapter waited for, which
     * the reader then shows (it opened its recharge panel again, the balance it read not yet synced).
     */
    @Test
    public void aRechargePaidFromTheReaderBuysTheChapterWaitedFor() throws Exception {
        User me = loggedInMember(0);
        AppPreferences.setLastPayType(PayChannel.alipay);
        ReadRecordDao.getReadRecordDao().deleteReadRecord("1002");
        final BookReadingActivityNew reader = BuyPanelsScreensTest.reader("1002", "苏晴");
        firstLevelPaid(rechargeOpenedByTheReader(reader), me);
        assertTrue(page(reader), idleUntil(() -> page(reader).contains("他们约好在河边见面")));
        assertTrue(me.coin < 600);
    }
}
