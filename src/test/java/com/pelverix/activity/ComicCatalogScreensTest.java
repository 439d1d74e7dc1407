package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.User;

/** Comics: the bought marks of 猫咪日记's catalog in the comic reader's menu, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ComicCatalogScreensTest extends ScreenServer {

    @Before
    public void returningUser() throws Exception {
        AppPreferences.setHobbySelected2(true, "test");
        noBooksKept();
        registerAuthenticator();
    }

    /** The money flag on the row shown for 第3话 in the menu opened with the drawer. */
    private static int thirdChaptersFlagShown(CartoonReadingActivity comic) throws Exception {
        return openedCatalog(comic).getChildAt(2).findViewById(R.id.item_cartoon_chapter_info_iv_money_flag).getVisibility();
    }

    /** The menu's catalog, the menu opened with the drawer and laid out at the phone's size. */
    static ListView openedCatalog(CartoonReadingActivity comic) throws Exception {
        final DrawerLayout drawer = (DrawerLayout) comic.findViewById(R.id.act_cartoon_reading_drawer);
        drawer.openDrawer(GravityCompat.START);
        assertTrue(MainScreensTest.waitFor(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        }));
        MediaScreensTest.onThePhonesScreen(comic.getWindow().getDecorView());
        return (ListView) comic.findViewById(R.id.cartoon_reading_menu_catalog_list);
    }

    /** 第3话, bought by the member before on the server and not kept on this phone, has no money flag in the catalog. */
    @Test
    public void aChapterBoughtBeforeHasNoMoneyFlagInTheCatalog() throws Exception {
        User me = loggedInMember(0);
        backend.data.bought.put(me.id, new LinkedHashSet<String>(Arrays.asList("100403")));
        CartoonReadingActivity comic = ComicJobsScreensTest.comicWithItsMenu();
        assertFalse(new File(PathUtil.getOnlineDatPath("1004", "100403")).exists());
        assertEquals(View.GONE, thirdChaptersFlagShown(comic));
    }

    /**
     * 第3话 bought with 购买本章 on its buy widget, after the menu was opened at it: the menu opened again shows it
     * without its money flag (the row shown kept the flag it had before the buy).
     */
    @Test
    public void aChapterBoughtOnItsWidgetLosesItsMoneyFlagInTheOpenedMenu() throws Exception {
        loggedInMember(100);
        PathUtil.setOnLineAutoBuyFlag("1004", false);
        final CartoonReadingActivity comic = ComicJobsScreensTest.comicWithItsMenu();
        final RecyclerView pages = ComicReadingScreensTest.thirdChapter(comic);
        assertTrue(laidOutTexts(pages), idleUntil(() -> laidOutTexts(pages).contains("购买本章|")));
        assertEquals(View.VISIBLE, thirdChaptersFlagShown(comic));
        comic.closeDrawer();
        final DrawerLayout drawer = (DrawerLayout) comic.findViewById(R.id.act_cartoon_reading_drawer);
        assertTrue(MainScreensTest.waitFor(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerVisible(GravityCompat.START);
        }));
        StoreDetailScreensTest.tap(pages, "购买本章");
        assertTrue(idleUntil(() -> StoreDetailScreensTest.firstPage(comic).endsWith("comic/100403-1.png")));
        assertEquals(View.GONE, thirdChaptersFlagShown(comic));
    }

    /**
     * 第2话 picked in the menu with the server gone: 加载失败，请重试, 第1话 stays, and the menu opened again marks 第1话
     * (it marked 第2话, the chapter that failed).
     */
    @Test
    public void aChapterThatFailsToLoadLeavesTheShownOneMarked() throws Exception {
        final CartoonReadingActivity comic = ComicJobsScreensTest.comicWithItsMenu();
        assertTrue(idleUntil(() -> StoreDetailScreensTest.firstPage(comic).endsWith("comic/100401-1.png")));
        backend.stop();
        ListView catalog = (ListView) comic.findViewById(R.id.cartoon_reading_menu_catalog_list);
        catalog.performItemClick(catalog.getAdapter().getView(1, null, catalog), 1, 0);
        assertTrue(idleUntil(() -> "加载失败，请重试".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertTrue(StoreDetailScreensTest.firstPage(comic).endsWith("comic/100401-1.png"));
        openedCatalog(comic);
        int marked = comic.getResources().getColor(R.color.col_529bff);
        assertEquals(marked, ((TextView) catalog.getChildAt(0).findViewById(R.id.item_cartoon_chapter_info_tv)).getCurrentTextColor());
        assertNotEquals(marked, ((TextView) catalog.getChildAt(1).findViewById(R.id.item_cartoon_chapter_info_tv)).getCurrentTextColor());
    }
}
