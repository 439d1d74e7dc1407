package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Comics: 猫咪日记 from its detail page, its reader's menu, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ComicJobsScreensTest extends ScreenServer {

    @Before
    public void returningUser() {
        AppPreferences.setHobbySelected2(true, "test");
        noBooksKept();
    }

    /** 猫咪日记's reader, opened with 阅读 on its detail page, once its menu lists the chapters, laid out at the phone's size. */
    static CartoonReadingActivity comicWithItsMenu() throws Exception {
        final BookDetailsActivity detail = Robolectric.buildActivity(BookDetailsActivity.class,
                BookDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), "1004", "", "test")).setup().get();
        assertTrue(idleUntil(() -> shownTexts(detail.getWindow().getDecorView()).contains("小团子")));
        detail.findViewById(R.id.act_book_details_read).performClick();
        CartoonReadingActivity comic = Robolectric.buildActivity(CartoonReadingActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        final ListView catalog = (ListView) comic.findViewById(R.id.cartoon_reading_menu_catalog_list);
        assertTrue(idleUntil(() -> rows(catalog).contains("第3话 出门")));
        MediaScreensTest.onThePhonesScreen(comic.getWindow().getDecorView());
        return comic;
    }

    /** In portrait the menu's chapter list runs down to the menu's bottom (the landscape reader's empty chapter grid took the lower half). */
    @Test
    public void theComicMenusChapterListRunsDownTheWholeMenu() throws Exception {
        CartoonReadingActivity comic = comicWithItsMenu();
        View menu = comic.findViewById(R.id.act_cartoon_reading_menu);
        assertEquals(menu.getHeight(), comic.findViewById(R.id.cartoon_reading_menu_catalog_list).getBottom());
    }

    /**
     * A guest's 批量下载 on 第3话's buy widget: a tap on the chapter download's group title (第1-3话) opens the
     * group's chapters (the group's checkbox stood under its title, in the title's column, and the tap chose them all).
     */
    @Test
    public void aTapOnTheChapterDownloadsGroupTitleOpensItsChapters() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        CartoonReadingActivity comic = comicWithItsMenu();
        ListView catalog = (ListView) comic.findViewById(R.id.cartoon_reading_menu_catalog_list);
        catalog.performItemClick(catalog.getAdapter().getView(2, null, catalog), 2, 0);
        BatchDownloadActivity batch = batchDownload(comic);
        final ExpandableListView chapters = (ExpandableListView) batch.findViewById(R.id.act_batch_download_expand_lv);
        View title = withText(MediaScreensTest.onThePhonesScreen(batch.getWindow().getDecorView()), "第1-3话");
        float x = title.getLeft() + title.getWidth() / 2f;
        float y = title.getTop() + title.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        chapters.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        chapters.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(chapters.isGroupExpanded(0));
        assertTrue(shownTexts(batch.getWindow().getDecorView()).contains("|合计：0话 (0.0M) |"));
    }

    /** 批量下载 on the buy widget in the comic's pages: the batch download screen, with its chapters loaded. */
    static BatchDownloadActivity batchDownload(CartoonReadingActivity comic) throws Exception {
        final View pages = comic.findViewById(R.id.act_cartoon_reading_recycler);
        assertTrue(laidOutTexts(pages), idleUntil(() -> laidOutTexts(pages).contains("批量下载|")));
        withText(pages, "批量下载").performClick();
        BatchDownloadActivity batch = Robolectric.buildActivity(BatchDownloadActivity.class,
                shadowOf(comic).getNextStartedActivity()).setup().get();
        final ExpandableListView chapters = (ExpandableListView) batch.findViewById(R.id.act_batch_download_expand_lv);
        assertTrue(idleUntil(() -> chapters.getCount() > 0));
        return batch;
    }

    /** With the comic's menu open, Back closes the menu and the reader stays, as in the H5 comic reader (it closed the reader). */
    @Test
    public void backWithTheComicMenuOpenClosesTheMenu() throws Exception {
        CartoonReadingActivity comic = comicWithItsMenu();
        final DrawerLayout drawer = (DrawerLayout) comic.findViewById(R.id.act_cartoon_reading_drawer);
        drawer.openDrawer(GravityCompat.START);
        assertTrue(MainScreensTest.waitFor(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        }));
        comic.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        comic.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(MainScreensTest.waitFor(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerVisible(GravityCompat.START);
        }));
        assertFalse(comic.isFinishing());
    }
}
