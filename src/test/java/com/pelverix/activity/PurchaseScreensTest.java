package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import app.api.ApiClient;

import com.pelverix.R;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.model.BaseRequest;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;
import com.soltebex.pay.PayUtil;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.User;

/** Buying as a member meets it, from the main screen's 充值 tab and the reader, on the server stand-in (pay stand-ins unpaid). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseScreensTest extends ScreenServer {

    @Before
    public void aMember() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        AppPreferences.setHobbySelected2(true, "test");
        registerAuthenticator();
        noBooksKept();
    }

    /**
     * The main screen's 充值 tab (充值中心): paid there with 支付宝 (the test's own call sets the pay
     * stand-in paid), its 3000金币 level brings its coins and 300 vouchers, which 我的 shows.
     */
    @Test
    public void aRechargeOnTheMainScreensTabBringsItsCoinsAndVouchers() throws Exception {
        User me = loggedInMember(0);
        ActivityController<MainActivity> page = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntent(RuntimeEnvironment.getApplication())).setup();
        page.get().selectTab(2);
        WalletScreensTest.levelOf3000PaidWithAlipay(page.get().getWindow().getDecorView(), me);
        assertTrue(idleUntil(() -> "支付成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));

        // 我的 syncs the balance at most once in 2 s
        Thread.sleep(2000);
        page.get().selectTab(3);
        final View head = page.get().findViewById(R.id.fg_user_center_user_head_layout).getRootView();
        assertTrue(laidOutTexts(head), idleUntil(() -> laidOutTexts(head).contains("|金币|3000|代金券|300|")));

    }

    /**
     * A member without coins in 海边的书店 (a VIP book) opens VIP from the reader's batch panel
     * (免费读本书); paid there (the test's own call sets the pay stand-in paid), the VIP screen
     * closes back to the reader, which goes on into the priced 第三章 without coins.
     */
    @Test
    public void vipOpenedFromTheReadersBatchPanelReadsTheBooksPricedChapter() throws Exception {
        User me = loggedInMember(0);
        ReadRecordDao.getReadRecordDao().deleteReadRecord("1007");
        final BookReadingActivityNew reader = BuyPanelsScreensTest.reader("1007", "宋知");
        reader.findViewById(R.id.layout_reader_bottom_menu_buy).performClick();
        final View panel = reader.findViewById(R.id.act_signle_buy_include_batch_buy_layout);
        assertTrue(MainScreensTest.waitFor(() -> panel.isShown()));
        StoreDetailScreensTest.tap(panel, "免费读本书");
        Intent open = shadowOf(reader).getNextStartedActivityForResult().intent;
        assertEquals(OpenVipActivity.class.getName(), open.getComponent().getClassName());
        final OpenVipActivity vip = Robolectric.buildActivity(OpenVipActivity.class, open).setup().get();
        assertTrue(idleUntil(() -> text(vip, R.id.act_open_vip_cur_price).endsWith("元")));
        // the app asks the server for the VIP state at most once in 10 s (the login asked it): the user pays after that
        final String vipState = ApiClient.toMainUrl("/Api/User/GetUserVip");
        assertTrue(idleUntil(() -> System.currentTimeMillis() - BaseRequest.getLastExecTime(vipState) > 10 * 1000));
        PayUtil.setPaid(true);
        try {
            vip.findViewById(R.id.act_open_vip_opening).performClick();
            assertTrue(idleUntil(() -> vip.isFinishing()));
        } finally {
            PayUtil.setPaid(false);
        }
        shadowOf(reader).receiveResult(open, shadowOf(vip).getResultCode(), shadowOf(vip).getResultIntent());

        reader.findViewById(R.id.layout_reader_progress_chapter_next).performClick();
        assertTrue(ReaderScreensTest.opened(reader, "书里夹着一张旧书签"));
        // while 第二章 is read, the reader fetches the next chapter ahead, as it does for a VIP in a VIP book
        assertTrue(idleUntil(() -> new File(PathUtil.getOnlineDatPath("1007", "100703")).length() > 10));
        reader.findViewById(R.id.layout_reader_progress_chapter_next).performClick();
        assertTrue(page(reader), idleUntil(() -> page(reader).contains("店主说那本书一直在等他")));
        assertEquals(0, me.coin);
    }

    /**
     * A member without coins in 星辰之下 taps the reader's batch panel's 充值并购买: the recharge
     * panel opens over the batch panel, and a finger's tap on 600金币's 充值 starts its recharge (each tap a finger's).
     */
    @Test
    public void aFingerOnTheRechargeLevelOverTheBatchPanelStartsTheRecharge() throws Exception {
        User me = loggedInMember(0);
        final BookReadingActivityNew reader = BuyPanelsScreensTest.reader("1002", "苏晴");
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_buy).performClick();
        final View batch = reader.findViewById(R.id.act_signle_buy_include_batch_buy_layout);
        assertTrue(MainScreensTest.waitFor(() -> batch.isShown()));
        // the batch panel lies over the backdrop that dims the page under it
        StoreDetailScreensTest.touchOnceShown(reader, withText(batch, "充值并购买"));
        final View panel = reader.findViewById(R.id.act_signle_buy_include_child_layout);
        assertTrue(idleUntil(() -> panel.isShown()));
        View level = panel.findViewById(R.id.item_recharge_content_layout);
        assertTrue(shownTexts(level), shownTexts(level).startsWith("600金币|"));
        StoreDetailScreensTest.touch(reader, level);
        assertTrue(idleUntil(() -> me.orders.size() == 1));
    }
}
