package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.pelverix.R;
import com.pelverix.cartoon.PagerViewHolder;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.User;

/** The comic reader's modes and its menu, reached from a comic's page, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ComicMenuScreensTest extends ScreenServer {

    @Before
    public void returningUser() throws Exception {
        AppPreferences.setHobbySelected2(true, "test");
        noBooksKept();
        registerAuthenticator();
        ReflectionHelpers.setStaticField(PagerViewHolder.class, "memoryCache", null);
    }

    /** The comic reader's orientation is kept in the preferences, which outlive a test. */
    @After
    public void portraitAgain() {
        AppPreferences.setCartoonScreenOrientation(true);
    }

    /**
     * 猫咪日记 opened with 阅读 on its page, once its first page shows, with comics set to landscape (as the H5 comic
     * reader's 横竖屏 button leaves them) on a phone turned as the reader asks.
     */
    private static CartoonReadingActivity inLandscape() throws Exception {
        AppPreferences.setCartoonScreenOrientation(false);
        RuntimeEnvironment.setQualifiers("+land");
        final CartoonReadingActivity comic = Robolectric.buildActivity(CartoonReadingActivity.class,
                MediaScreensTest.readFromItsPage("1004", "小团子")).setup().get();
        assertTrue(idleUntil(() -> StoreDetailScreensTest.firstPage(comic).endsWith("comic/100401-1.png")));
        return comic;
    }

    /** A comic read in landscape stays in landscape (the reader asked for it, then the app's portrait lock turned it back). */
    @Test
    public void aComicSetToLandscapeOpensInLandscape() throws Exception {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, inLandscape().getRequestedOrientation());
    }

    /** In landscape, a fling on 第2话's first page turns to its second page, laid whole on the screen (the pages stopped between two). */
    @Test
    public void aFlingInLandscapeTurnsOnePage() throws Exception {
        final CartoonReadingActivity comic = inLandscape();
        ((View) withText(openedGrid(comic), "第2话 午睡").getParent()).performClick();
        assertTrue(idleUntil(() -> StoreDetailScreensTest.firstPage(comic).endsWith("comic/100402-1.png")));
        RecyclerView pages = (RecyclerView) comic.findViewById(R.id.act_cartoon_reading_recycler);
        onTheTurnedPhonesScreen(comic.getWindow().getDecorView());
        pages.fling(1500, 0);
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            onTheTurnedPhonesScreen(comic.getWindow().getDecorView());
        }
        assertEquals(1, ((LinearLayoutManager) pages.getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals(0, pages.getChildAt(0).getLeft());
    }

    /**
     * In landscape, the opened menu's chapter grid marks the priced 第3话 with its money flag's picture, in its row (the
     * flag was an empty box, under the chapter's name and cut by the row's bottom).
     */
    @Test
    public void theLandscapeMenuShowsAPricedChaptersMoneyFlagInItsRow() throws Exception {
        View row = (View) withText(openedGrid(inLandscape()), "第3话 出门").getParent();
        ImageView flag = (ImageView) row.findViewById(R.id.item_cartoon_chapter_info_iv_money_flag);
        assertEquals(View.VISIBLE, flag.getVisibility());
        assertNotNull(flag.getDrawable());
        assertTrue(flag.getBottom() <= row.getHeight());
    }

    /** In landscape, 第2话 tapped in the opened menu's chapter grid opens at its first page, the menu closed. */
    @Test
    public void aChapterTappedInTheLandscapeMenuOpens() throws Exception {
        final CartoonReadingActivity comic = inLandscape();
        ((View) withText(openedGrid(comic), "第2话 午睡").getParent()).performClick();
        assertTrue(idleUntil(() -> StoreDetailScreensTest.firstPage(comic).endsWith("comic/100402-1.png")));
        final DrawerLayout drawer = (DrawerLayout) comic.findViewById(R.id.act_cartoon_reading_drawer);
        assertTrue(MainScreensTest.waitFor(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerVisible(GravityCompat.START);
        }));
    }

    /**
     * With auto-buy off, 批量下载 on 第3话's buy widget, 第3话 bought there (20 coins): back in the reader, 第3话 shows its
     * pages (the reader kept the buy widget, with the balance from before the buy).
     */
    @Test
    public void aChapterBoughtInTheBatchDownloadOfItsWidgetShowsItsPages() throws Exception {
        User me = loggedInMember(100);
        PathUtil.setOnLineAutoBuyFlag("1004", false);
        final CartoonReadingActivity comic = ComicJobsScreensTest.comicWithItsMenu();
        ComicReadingScreensTest.thirdChapter(comic);
        final BatchDownloadActivity batch = ComicJobsScreensTest.batchDownload(comic);
        ExpandableListView chapters = (ExpandableListView) batch.findViewById(R.id.act_batch_download_expand_lv);
        chapters.performItemClick(null, 0, 0);
        chapters.performItemClick(null, 3, 0);
        batch.findViewById(R.id.act_signle_buy_buy_btn).performClick();
        assertTrue(idleUntil(batch::isFinishing));
        assertEquals(80, me.coin);
        shadowOf(comic).receiveResult(batch.getIntent(), shadowOf(batch).getResultCode(), shadowOf(batch).getResultIntent());
        assertTrue(idleUntil(() -> StoreDetailScreensTest.firstPage(comic).endsWith("comic/100403-1.png")));
    }

    /** The menu's chapter grid, the menu opened with the drawer, once it shows the chapters on the phone turned on its side. */
    private static View openedGrid(final CartoonReadingActivity comic) throws Exception {
        ComicCatalogScreensTest.openedCatalog(comic);
        assertTrue(idleUntil(() -> shownTexts(onTheTurnedPhonesScreen(comic.getWindow().getDecorView())).contains("第3话 出门")));
        return comic.findViewById(R.id.cartoon_reading_menu_catalog);
    }

    /** The screen laid out at the phone's size, turned on its side. */
    private static View onTheTurnedPhonesScreen(View face) {
        face.measure(View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
        face.layout(0, 0, 470, 320);
        return face;
    }
}
