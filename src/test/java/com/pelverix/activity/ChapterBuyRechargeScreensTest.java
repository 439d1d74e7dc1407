package com.pelverix.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.pelverix.R;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.pay.PayChannel;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;
import com.soltebex.pay.PayUtil;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.User;

/** Buying chapters from the reader's panels, recharging on the way, on the server stand-in (pay stand-ins unpaid). */
@RunWith(RobolectricTestRunner.class)
public class ChapterBuyRechargeScreensTest extends ScreenServer {

    @Before
    public void aMember() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        AppPreferences.setHobbySelected2(true, "test");
        registerAuthenticator();
        noBooksKept();
        AppPreferences.setLastPayType(PayChannel.alipay);
    }

    /**
     * A member without coins picks 星辰之下's 后3章 on the reader's batch panel and taps 充值并购买; the
     * 600金币 recharge paid there (the test's own call sets the pay stand-in paid) buys the 3 chapters
     * at once (60 coins), and the recharge panel closes. It bought the first of them alone: the
     * batch's shortfall was kept as a chapter waited for, which the recharge's follow-up bought in
     * place of the batch. The panel opened again: the payment's order event had the recharge event's
     * number, and the reader's second follow-up bought with the balance not yet synced.
     */
    @Test
    public void aRechargeFromTheBatchPanelBuysThePickedChapters() throws Exception {
        final User me = loggedInMember(0);
        ReadRecordDao.getReadRecordDao().deleteReadRecord("1002");
        final BookReadingActivityNew reader = BuyPanelsScreensTest.reader("1002", "苏晴");
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_buy).performClick();
        final View batch = reader.findViewById(R.id.act_signle_buy_include_batch_buy_layout);
        assertTrue(MainScreensTest.waitFor(() -> batch.isShown()));
        assertTrue(shownTexts(batch), shownTexts(batch).startsWith("后3章|60金币|"));
        StoreDetailScreensTest.touchOnceShown(reader, withText(batch, "充值并购买"));
        final View panel = reader.findViewById(R.id.act_signle_buy_include_child_layout);
        assertTrue(idleUntil(() -> panel.isShown()));
        PayUtil.setPaid(true);
        try {
            StoreDetailScreensTest.touch(reader, panel.findViewById(R.id.item_recharge_content_layout));
            assertTrue(idleUntil(() -> me.records.toString().contains("num=60, name=购买章节")));
        } finally {
            PayUtil.setPaid(false);
        }
        assertTrue(MainScreensTest.waitFor(() -> !panel.isShown()));
    }

    /**
     * Without coins, going on from 星辰之下's free chapters into the priced 第三章 opens 充值中心;
     * left with back unpaid, it hands the reader no purchase: the reader stays at 第二章, and going on
     * opens 充值中心 again.
     */
    @Test
    public void theRechargeLeftUnpaidIsOfferedAgainOnGoingOn() throws Exception {
        loggedInMember(0);
        ReadRecordDao.getReadRecordDao().deleteReadRecord("1002");
        final BookReadingActivityNew reader = BuyPanelsScreensTest.reader("1002", "苏晴");
        Intent open = WalletScreensTest.rechargeOpenedByTheReader(reader);
        final R1Activity recharge = Robolectric.buildActivity(R1Activity.class, open).setup().get();
        recharge.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(idleUntil(() -> recharge.isFinishing()));
        shadowOf(reader).receiveResult(open, shadowOf(recharge).getResultCode(), shadowOf(recharge).getResultIntent());
        MainScreensTest.idle(1000);
        assertTrue(page(reader), page(reader).contains("她在抽屉里找到一叠旧信"));
        reader.findViewById(R.id.layout_reader_progress_chapter_next).performClick();
        recharge(reader);
    }

    /**
     * A member without coins taps 刀客传's buy dialog's 余额不足,充值并购买; the 600金币 recharge paid on
     * the panel that opens (the test's own call sets the pay stand-in paid), the dialog's button buys
     * the book (100 coins), and going on reads its priced 第二章.
     */
    @Test
    public void aWholeBookBoughtAfterARechargeFromItsBuyDialogReadsOn() throws Exception {
        final User me = loggedInMember(0);
        ReadRecordDao.getReadRecordDao().deleteReadRecord("1009");
        final BookReadingActivityNew reader = BuyPanelsScreensTest.reader("1009", "陈默");
        reader.findViewById(R.id.layout_reader_bottom_menu_buy).performClick();
        reader.findViewById(R.id.act_signle_buy_buy_btn_2).performClick();
        final View panel = reader.findViewById(R.id.act_signle_buy_include_child_layout);
        assertTrue(idleUntil(() -> panel.isShown()));
        PayUtil.setPaid(true);
        try {
            StoreDetailScreensTest.touch(reader, panel.findViewById(R.id.item_recharge_content_layout));
            // the reader syncs the balance the recharge brought
            assertTrue(idleUntil(() -> AppPreferences.getUserInfo().getAndroidGoldNum() == 600));
        } finally {
            PayUtil.setPaid(false);
        }
        assertTrue(MainScreensTest.waitFor(() -> !panel.isShown()));
        // the reader opens the book again with the balance synced (its loading shown meanwhile)
        final View loading = reader.findViewById(R.id.act_book_reading_progress_loading);
        assertTrue(idleUntil(() -> !loading.isShown()));
        ShadowToast.reset();
        reader.findViewById(R.id.act_signle_buy_buy_btn_2).performClick();
        assertTrue(idleUntil(() -> me.coin == 500 && me.books.contains("1009")));
        // bought, it opens the book again, and fetches the chapters
        assertTrue(idleUntil(() -> "购买成功!".equals(ShadowToast.getTextOfLatestToast()) && !loading.isShown()
                && new File(PathUtil.getOnlineDatPath("1009", "100903")).length() > 10));
        // a chapter turn asked for while the book opens again is dropped
        assertTrue(ReaderScreensTest.opened(reader, "陈默"));
        reader.findViewById(R.id.layout_reader_progress_chapter_next).performClick();
        assertTrue(page(reader), idleUntil(() -> page(reader).contains("渡口的船夫认出了那把刀")));
    }

    /** The recharge screen that the reader starts next (after any other screen). */
    private static Intent recharge(BookReadingActivityNew reader) throws Exception {
        final Intent[] next = new Intent[1];
        assertTrue(idleUntil(() -> (next[0] = shadowOf(reader).getNextStartedActivity()) != null
                && R1Activity.class.getName().equals(next[0].getComponent().getClassName())));
        return next[0];
    }
}
