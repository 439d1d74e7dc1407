/*
 * Starts from the store in MainActivity, logged out, and follows taps to a book's detail page:
 * once from the banner, and once from a card on through the reader and back to the shelf. Each
 * next activity is built from the Intent the last one recorded. idleUntil polls until the wanted
 * text, Intent or dialog shows.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The store's jobs that reach a book's page, run on the server stand-in: its banner, and a book
 * read from its page and kept on the shelf when the reader is left.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreBookPageScreensTest extends ScreenServer {

    /**
     * Clears the stored user before each test, so every test here starts logged out.
     */
    @Before
    public void loggedOut() {
        AppPreferences.setUserInfo2(null, "test");
    }

    /** A finger's tap on the store's banner (男频's 星河旅人) opens that book's page. */
    @Test
    public void theStoresBannerOpensItsBooksPage() throws Exception {
        MainActivity main = store();
        View pager = main.findViewById(R.id.fg_book_city_view_pager);
        laidOutTexts(pager);
        View banner = pager.findViewById(R.id.layout_hot_header_view_pager);
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point, (50, 20) in the banner, with event times t and t +
        // 50 and the same down time, make one tap.
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 20, 0));
        // The page may be started from posted work, so the test polls for a recorded Intent before
        // taking it.
        assertTrue(idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(BookDetailsActivity.class.getName(), opened.getComponent().getClassName());
        final BookDetailsActivity detail = Robolectric.buildActivity(BookDetailsActivity.class, opened).setup().get();
        // The title must be followed at once by the author 林远.
        assertTrue(idleUntil(() -> shownTexts(detail.getWindow().getDecorView()).contains("星河旅人|林远|")));
    }

    /** A card's book opened from the store, read from its page with 阅读, and kept with 确定 when the reader is left, shows on the shelf. */
    @Test
    public void aBookReadFromItsPageAndKeptWhenLeftShowsOnTheShelf() throws Exception {
        // The shelf starts empty, so 铁甲少年 found on it at the end was kept by this test.
        noBooksKept();
        MainActivity main = store();
        View pager = main.findViewById(R.id.fg_book_city_view_pager);
        laidOutTexts(pager);
        StoreDetailScreensTest.tap(pager, "铁甲少年");
        final BookDetailsActivity detail = Robolectric.buildActivity(BookDetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(idleUntil(() -> shownTexts(detail.getWindow().getDecorView()).contains("韩山")));
        detail.findViewById(R.id.act_book_details_read).performClick();
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        MainScreensTest.idle(3000);
        assertTrue(ReaderScreensTest.opened(reader, ""));
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        // Leaving through the menu's 返回 must raise a dialog, polled for below, whose 确定 keeps the
        // book.
        ImageButtonLabelsScreensTest.tapImage(reader.findViewById(R.id.layout_reader_bottom_menu_root), "返回");
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog keep = ShadowDialog.getLatestDialog();
        StoreDetailScreensTest.tap(keep.getWindow().getDecorView(), "确定");
        // The reader must finish after 确定; a fresh MainActivity then shows the shelf to search.
        assertTrue(idleUntil(reader::isFinishing));
        final MainActivity shelf = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        assertTrue(idleUntil(() -> laidOutTexts(shelf.findViewById(R.id.fg_book_shelf_frame_layout)).contains("铁甲少年")));
    }
}
