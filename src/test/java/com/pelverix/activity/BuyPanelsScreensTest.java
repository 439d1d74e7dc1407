package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

import com.pelverix.R;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.User;

/** The buy and recharge panels: each mode shows only its own lines, each panel only while it is open. */
@RunWith(RobolectricTestRunner.class)
public class BuyPanelsScreensTest extends ScreenServer {

    @Before
    public void loggedOut() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
        noBooksKept();
        // no reading place kept by an earlier test: each book opens at its first chapter
        ReadRecordDao.getReadRecordDao().deleteReadRecord("1002");
    }

    /** The chapter download screen, from the reader's menu. */
    static BatchDownloadActivity chapterDownload(BookReadingActivityNew reader) {
        reader.findViewById(R.id.layout_reader_bottom_menu_more_iv).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_book_reading_menu_download_chapters).performClick();
        return Robolectric.buildActivity(BatchDownloadActivity.class,
                shadowOf(reader).getNextStartedActivity()).setup().get();
    }

    /** The reader of a book, opened from its detail screen. */
    static BookReadingActivityNew reader(String bookId, String author) throws Exception {
        final BookDetailsActivity detail = Robolectric.buildActivity(BookDetailsActivity.class,
                BookDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), bookId, "", "test")).setup().get();
        assertTrue(idleUntil(() -> shownTexts(detail.getWindow().getDecorView()).contains(author)));
        detail.findViewById(R.id.act_book_details_read).performClick();
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        MainScreensTest.idle(2000);
        assertTrue(ReaderScreensTest.opened(reader, ""));
        return reader;
    }

    /**
     * Without coins, buying a book sold whole from its reader opens the recharge panel in the
     * whole-book mode: its lines and the recharge help and agreement, without the single chapter's
     * or the batch's lines. A finger's tap on a level's 充值 starts its recharge, over the buy
     * dialog that stays under the panel.
     */
    @Test
    public void aWholeBookWithoutCoinsShowsOnlyTheWholeBookLines() throws Exception {
        User u = loggedInMember(0);
        final BookReadingActivityNew reader = reader("1009", "陈默");
        reader.findViewById(R.id.layout_reader_bottom_menu_buy).performClick();
        reader.findViewById(R.id.act_signle_buy_buy_btn_2).performClick();
        final View panel = reader.findViewById(R.id.act_signle_buy_include_child_layout);
        assertTrue(idleUntil(() -> panel.isShown()));
        String shown = shownTexts(panel);
        assertTrue(shown, shown.contains("购买：《刀客传》|100金币|余额：0 金币 + 0 代金券|"));
        assertFalse(shown, shown.contains("充值后自动购买"));
        assertFalse(shown, shown.contains("已选"));
        assertTrue(shown, shown.contains("充值帮助|用户协议|"));
        reader.findViewById(R.id.act_r2a_recharge_help_tv).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        View level = panel.findViewById(R.id.item_recharge_content_layout);
        int[] at = new int[2];
        level.getLocationInWindow(at);
        float x = at[0] + level.getWidth() / 2f, y = at[1] + level.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View screen = reader.getWindow().getDecorView();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(idleUntil(() -> u.orders.size() == 1));
        assertTrue(reader.findViewById(R.id.act_signle_buy_include_child_buy_dialog).isShown());
    }

    /**
     * The chapter download screen shows no recharge panel while the coins pay for the chosen
     * chapters; choosing more than they pay for opens it, white over the list, with the batch's lines alone.
     */
    @Test
    public void theChapterDownloadShowsTheRechargePanelOnlyWithoutEnoughCoins() throws Exception {
        // 20 of them buy 第三章, which the reader's auto-buy takes ahead as it opens 第一章
        User u = loggedInMember(40);
        BookReadingActivityNew reader = reader("1002", "苏晴");
        final BatchDownloadActivity batch = chapterDownload(reader);
        final ExpandableListView chapters = (ExpandableListView) batch.findViewById(R.id.act_batch_download_expand_lv);
        assertTrue(idleUntil(() -> chapters.getCount() > 0));
        final View panel = batch.findViewById(R.id.act_signle_buy_include_child_layout);
        View screen = batch.getWindow().getDecorView();
        assertFalse(panel.isShown());
        assertFalse(shownTexts(screen).contains("充值帮助"));

        chapters.performItemClick(null, 0, 0);
        chapters.performItemClick(null, 5, 0);
        ShadowToast.reset();
        batch.findViewById(R.id.act_signle_buy_buy_btn).performClick();
        assertTrue(idleUntil(() -> "购买成功!".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(String.valueOf(u.coin), idleUntil(() -> u.coin == 0));
        assertFalse(panel.isShown());

        chapters.performItemClick(null, 4, 0);
        batch.findViewById(R.id.act_signle_buy_buy_btn).performClick();
        assertTrue(idleUntil(() -> panel.isShown()));
        String shown = shownTexts(panel);
        assertTrue(shown, shown.startsWith("已选：1章|") && shown.contains("金币|余额：0 金币 + 0 代金券|"));
        assertFalse(shown, shown.contains("充值后自动购买"));
        assertFalse(shown, shown.contains("购买："));
        assertEquals(0xFFFFFFFF, PaymentJobsScreensTest.groundOf(panel));
    }

    /** A member opening a free book reads its first page, with no offer to buy the book over it. */
    @Test
    public void aFreeBookOpensWithoutTheWholeBookBuyDialog() throws Exception {
        loggedInMember(200);
        BookReadingActivityNew reader = reader("1001", "林远");
        assertTrue(page(reader), page(reader).contains("林舟醒来时"));
        assertFalse(shownTexts(reader.getWindow().getDecorView()), reader.findViewById(R.id.act_signle_buy_include_child_buy_dialog).isShown());
    }

    /**
     * 批量购买 in the reader's menu opens the batch panel, white over the page, whose picked box holds
     * its 后2章, priced at their 40 coins, and whose 立即购买 buys the chapters after the one bought ahead.
     */
    @Test
    public void theMenusBatchBuyOpensTheBatchPanelAndBuysTheNextChapters() throws Exception {
        // 20 of them buy 第三章, which the reader's auto-buy takes ahead as it opens 第一章
        User u = loggedInMember(200);
        BookReadingActivityNew reader = reader("1002", "苏晴");
        reader.findViewById(R.id.layout_reader_bottom_menu_buy).performClick();
        final View batch = reader.findViewById(R.id.act_signle_buy_include_batch_buy_layout);
        assertTrue(MainScreensTest.waitFor(() -> batch.isShown()));
        assertEquals("后2章|", shownTexts(batch.findViewById(R.id.item_batch_buy_content_layout)));
        assertEquals("40金币", text(reader, R.id.act_signle_buy_buy_price));
        assertEquals(0xFFFFFFFF, PaymentJobsScreensTest.groundOf(batch));
        withText(batch, "立即购买").performClick();
        assertTrue(String.valueOf(u.coin), idleUntil(() -> u.coin == 140));
    }

    /** Without coins, going on from the free chapters into a priced one opens the recharge screen with its low-balance notice. */
    @Test
    public void rechargingToBuyAChapterShowsTheLowBalanceNotice() throws Exception {
        loggedInMember(0);
        final BookReadingActivityNew reader = reader("1002", "苏晴");
        reader.findViewById(R.id.layout_reader_progress_chapter_next).performClick();
        MainScreensTest.idle(2000);
        assertTrue(ReaderScreensTest.opened(reader, "她在抽屉里找到一叠旧信"));
        reader.findViewById(R.id.layout_reader_progress_chapter_next).performClick();
        final Intent[] next = new Intent[1];
        assertTrue(idleUntil(() -> {
            for (Intent i; (i = shadowOf(reader).getNextStartedActivity()) != null; ) {
                if (R1Activity.class.getName().equals(i.getComponent().getClassName())) {
                    next[0] = i;
                }
            }
            return next[0] != null;
        }));
        R1Activity recharge = Robolectric.buildActivity(R1Activity.class, next[0]).setup().get();
        MainScreensTest.idle(1000);
        assertTrue(idleUntil(() -> "余额不足，充值并购买|".equals(shownTexts(recharge.findViewById(R.id.act_r1_balance_bu_zu_layout)))));
    }

    /** A book that an exchange code gave reads on into its priced chapters without coins: the server lists them as the member's. */
    @Test
    public void aBookGivenByAnExchangeCodeReadsItsPricedChaptersWithoutCoins() throws Exception {
        User u = loggedInMember(0);
        UserExchangeCenterActivity exchange = Robolectric.buildActivity(UserExchangeCenterActivity.class).setup().get();
        ((android.widget.EditText) exchange.findViewById(R.id.act_exchange_center_code_edi)).setText("BOOK1002FREE");
        exchange.findViewById(R.id.act_exchange_center_exchange_btn).performClick();
        assertTrue(idleUntil(() -> u.books.contains("1002")));

        // 第三章 from the book's contents, as the app's ChapterOpenTask opens a chapter
        final BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1002", false, "100203", 2)).setup().get();
        final SimpleReaderView view = (SimpleReaderView) reader.findViewById(R.id.act_book_reading_layout);
        assertTrue(idleUntil(() -> view.getCurPageInfo() != null && page(reader).contains("他们约好在河边见面")));
    }

    /** The chapter download of a book sold whole counts its chapters as chapters, and buys the book whole at its price. */
    @Test
    public void theChapterDownloadOfABookSoldWholeCountsChaptersAndBuysTheBook() throws Exception {
        User u = loggedInMember(200);
        BookReadingActivityNew reader = reader("1009", "陈默");
        final BatchDownloadActivity batch = chapterDownload(reader);
        final ExpandableListView chapters = (ExpandableListView) batch.findViewById(R.id.act_batch_download_expand_lv);
        assertTrue(idleUntil(() -> chapters.getCount() > 0));
        for (int i = 0; i < chapters.getCount(); i++) {
            chapters.performItemClick(null, i, 0);
        }
        String shown = laidOutTexts(batch.getWindow().getDecorView());
        assertTrue(shown, shown.contains("|第1-3章|") && shown.contains("|合计：2章|"));
        batch.findViewById(R.id.act_signle_buy_buy_btn).performClick();
        assertTrue(String.valueOf(u.coin), idleUntil(() -> u.coin == 100 && u.books.contains("1009")));
    }
}
