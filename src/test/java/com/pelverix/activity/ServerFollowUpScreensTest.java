package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Replies that follow what the app asks: a priced book's chapters, the VIP library's filters, the limited-free cards of the reader's choice. */
@RunWith(RobolectricTestRunner.class)
public class ServerFollowUpScreensTest extends ScreenServer {

    /** A priced chapter of 星辰之下 in the chapter download: its price to pay, and the button buys it; the group's box picks them all. */
    @Test
    public void aPricedChapterIsSoldAtItsPriceInTheChapterDownload() throws Exception {
        loggedInMember(200);
        final BookDetailsActivity detail = Robolectric.buildActivity(BookDetailsActivity.class,
                BookDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), "1002", "", "test")).setup().get();
        assertTrue(idleUntil(() -> shownTexts(detail.getWindow().getDecorView()).contains("苏晴")));
        detail.findViewById(R.id.act_book_details_read).performClick();
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        MainScreensTest.idle(2000);
        reader.findViewById(R.id.layout_reader_bottom_menu_more_iv).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_book_reading_menu_download_chapters).performClick();
        final BatchDownloadActivity batch = Robolectric.buildActivity(BatchDownloadActivity.class,
                shadowOf(reader).getNextStartedActivity()).setup().get();
        final ExpandableListView chapters = (ExpandableListView) batch.findViewById(R.id.act_batch_download_expand_lv);
        assertTrue(idleUntil(() -> chapters.getCount() > 0));
        chapters.performItemClick(null, 0, 0);
        // 第四章: the reader has bought 第三章 ahead with auto-buy
        chapters.performItemClick(null, 4, 0);
        assertEquals("20金币", ((TextView) batch.findViewById(R.id.act_signle_buy_buy_price_new)).getText().toString());
        assertFalse(batch.findViewById(R.id.act_signle_buy_buy_price).isShown());
        assertEquals("立即购买", ((TextView) batch.findViewById(R.id.act_signle_buy_buy_btn)).getText().toString());

        // A finger on the group's box, below the pinned header, picks the group's chapters not kept yet: 第四章 and 第五章, priced (第三章 is bought).
        MainScreensTest.idle(500);
        Rect box = new Rect();
        assertTrue(chapters.getChildAt(0).findViewById(R.id.item_batch_down_group_status_select_cb).getGlobalVisibleRect(box));
        View window = batch.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, box.centerX(), box.centerY(), 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, box.centerX(), box.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("40金币", ((TextView) batch.findViewById(R.id.act_signle_buy_buy_price_new)).getText().toString());
    }

    /** The VIP library: the women's books of all its categories at first, then in the order, for the readers and of the writing status chosen. */
    @Test
    public void theVipLibraryListsItsBooksByTheOrderReadersAndStatusChosen() throws Exception {
        VipClassifyDetailActivity library = Robolectric.buildActivity(VipClassifyDetailActivity.class).setup().get();
        final View content = library.findViewById(android.R.id.content);
        // 按热门: the bestseller 星辰之下 first
        assertTrue(laidOutTexts(content), idleUntil(() -> before(content, "星辰之下|", "海边的书店|")));
        withText(content, "按最新").performClick();
        assertTrue(laidOutTexts(content), idleUntil(() -> before(content, "海边的书店|", "星辰之下|")));
        withText(content, "出版图书").performClick();
        assertTrue(laidOutTexts(content), idleUntil(() -> laidOutTexts(content).contains("海边的书店|")
                && !laidOutTexts(content).contains("星辰之下|")));
        withText(content, "完结").performClick();
        assertTrue(laidOutTexts(content), idleUntil(() -> laidOutTexts(content).contains("该标签没有书籍哟，换个试试吧")));
        assertFalse(laidOutTexts(content), laidOutTexts(content).contains("海边的书店|"));
    }

    /** The limited-free offers show the books of the reader's choice. */
    @Test
    public void theLimitedFreeOffersShowTheBooksOfTheReadersChoice() throws Exception {
        AppPreferences.setHobbyLastSendTagId(1);
        FreeLimitActivity men = Robolectric.buildActivity(FreeLimitActivity.class,
                FreeLimitActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        final View forMen = men.findViewById(android.R.id.content);
        assertTrue(laidOutTexts(forMen), idleUntil(() -> laidOutTexts(forMen).contains("铁甲少年")));
        assertFalse(laidOutTexts(forMen), laidOutTexts(forMen).contains("猫咪日记"));

        AppPreferences.setHobbyLastSendTagId(2);
        FreeLimitActivity women = Robolectric.buildActivity(FreeLimitActivity.class,
                FreeLimitActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        final View forWomen = women.findViewById(android.R.id.content);
        assertTrue(laidOutTexts(forWomen), idleUntil(() -> laidOutTexts(forWomen).contains("猫咪日记")));
        assertFalse(laidOutTexts(forWomen), laidOutTexts(forWomen).contains("铁甲少年"));
    }
}
