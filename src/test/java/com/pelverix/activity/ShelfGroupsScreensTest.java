package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.fragment.BookShelfFragment;

import app.api.ConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The shelf organised as a user does it: books moved into a group, batch selection, and the cloud shelf's search, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShelfGroupsScreensTest extends ScreenServer {

    /** The shelf's jobs: the main screen started with books, and the shelf's list. */
    private final ShelfJobsScreensTest shelf = new ShelfJobsScreensTest();

    @Before
    public void newInstall() {
        new MainScreensTest().newInstall();
    }

    /**
     * 铁甲少年 moved by its long press (移动至其它分组) into the app's group, the only other place
     * offered: it leaves the shelf's root, the group counts it and names it first, and it is in the
     * group at the app's next start.
     */
    @Test
    public void aBookMovedIntoAGroupByItsLongPressIsThereAtTheNextStart() throws Exception {
        final MainActivity main = shelf.shelfWith("1007", "1008");
        StartPathsScreensTest.rowOf(shelf.books, "韩山").performLongClick();
        assertTrue(idleUntil(() -> ShelfJobsScreensTest.menu(main) != null && withText(ShelfJobsScreensTest.menu(main), "移动至其它分组") != null));
        StoreDetailScreensTest.tap(ShelfJobsScreensTest.menu(main), "移动至其它分组");
        assertTrue(idleUntil(() -> ShelfJobsScreensTest.menu(main) != null && "Pelverix|移到新目录|".equals(laidOutTexts(ShelfJobsScreensTest.menu(main)))));
        StoreDetailScreensTest.tap(ShelfJobsScreensTest.menu(main), "Pelverix");
        assertTrue(laidOutTexts(shelf.books), idleUntil(() -> laidOutTexts(shelf.books).startsWith("Pelverix|共4本|铁甲少年、")
                && !laidOutTexts(shelf.books).contains("韩山")));
        main.finish();

        // started anew: the app's handles to its preferences and database dropped
        new MainScreensTest().newInstall();
        shelf.shelfWith();
        StartPathsScreensTest.rowOf(shelf.books, "共4本").performClick();
        assertTrue(laidOutTexts(shelf.books), idleUntil(() -> laidOutTexts(shelf.books).contains("|铁甲少年|韩山|")
                && !laidOutTexts(shelf.books).contains("宋知")));
    }

    /**
     * Inside the app's group, 导入书籍 → 导入本机书籍: the file checked and imported goes into that
     * group, which then lists it.
     */
    @Test
    public void aBookImportedFromInsideAGroupGoesIntoThatGroup() throws Exception {
        MainScreensTest.grantStorage();
        MainScreensTest.bookFile("books/fog.txt", "第一章 雾\n镇上的人都在等船。\n");
        final MainActivity main = shelf.shelfWith("1007");
        final BookShelfFragment shelfPage = (BookShelfFragment) main.getSupportFragmentManager().findFragmentByTag(BookShelfFragment.class.getSimpleName());
        // a tap while the shelf still loads is not taken
        assertTrue(idleUntil(() -> laidOutTexts(shelf.books).contains("共3本") && !(Boolean) ReflectionHelpers.getField(shelfPage, "loadingGroup")));
        StartPathsScreensTest.rowOf(shelf.books, "共3本").performClick();
        assertTrue(laidOutTexts(shelf.books), idleUntil(() -> laidOutTexts(shelf.books).contains("星河旅人|") && !laidOutTexts(shelf.books).contains("宋知")));
        shelfPage.showFeedGuideStep1();
        MainTabsScreensTest.latestPopup().findViewById(R.id.pop_feed_guide_setp1_ll).performClick();
        MainTabsScreensTest.latestPopup().findViewById(R.id.popup_book_sort_tv_sort_import_book).performClick();
        MainTabsScreensTest.latestPopup().findViewById(R.id.popup_book_shelf_add_import_local).performClick();
        FileBrowserActivity browser = MainScreensTest.start(FileBrowserActivity.class, MainScreensTest.next(main));
        final ListView list = (ListView) browser.findViewById(R.id.act_file_browser_lv);
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 1));
        list.performItemClick(null, 0, 0);
        browser.findViewById(R.id.act_file_browser_import_tv).performClick();
        assertTrue(laidOutTexts(shelf.books), idleUntil(() -> laidOutTexts(shelf.books).contains("fog")
                && laidOutTexts(shelf.books).contains("星河旅人|")));
    }

    /**
     * Edit mode's 全选 checks the root's two books (删除 (2)) and leaves the group; 取消 unchecks
     * them (删除); 全选 again and 删除 ask for the 2 items, and once confirmed both books are off the
     * shelf and the group stays.
     */
    @Test
    public void allBooksSelectedCountOnTheDeleteButtonAndAreDeletedTogether() throws Exception {
        final MainActivity main = shelf.shelfWith("1007", "1008");
        main.findViewById(R.id.fg_book_shelf_sort_list).performClick();
        assertTrue(idleUntil(() -> main.findViewById(R.id.fg_book_shelf_bottom_layout_edit).isShown()));
        main.findViewById(R.id.fg_book_shelf_select_all_item).performClick();
        assertEquals("取消", text(main, R.id.fg_book_shelf_select_all_item));
        assertEquals("删除 (2)", text(main, R.id.fg_book_shelf_delete));
        main.findViewById(R.id.fg_book_shelf_select_all_item).performClick();
        assertEquals("全选", text(main, R.id.fg_book_shelf_select_all_item));
        assertEquals("删除", text(main, R.id.fg_book_shelf_delete));

        main.findViewById(R.id.fg_book_shelf_select_all_item).performClick();
        main.findViewById(R.id.fg_book_shelf_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("提示|你确定要删除所选的2个项目吗?|取消|确定|", shownTexts(confirm.getWindow().getDecorView()));
        confirm.findViewById(R.id.dialog_ok).performClick();
        assertTrue(laidOutTexts(shelf.books), idleUntil(() -> "Pelverix|共3本|星辰之下、星河旅人、青山剑客|".equals(laidOutTexts(shelf.books))));
        assertEquals("[星辰之下, 星河旅人, 青山剑客]", MainScreensTest.shelfTitles().toString());
    }

    /**
     * From the app's start, 我的云书架's search (its bar's search icon): the file book 古城往事, read
     * on another device, found and downloaded goes on the shelf, and its row says 已下载.
     */
    @Test
    public void aFileBookDownloadedFromTheCloudShelfsSearchGoesOnTheShelf() throws Exception {
        ConfigManager.refreshConfigs(RuntimeEnvironment.getApplication());
        memberWhoReadElsewhere("1006", "1001");
        MessageJobsScreensTest.appStart();
        UserCloudBookShelfCategoryActivity categories = Robolectric.buildActivity(UserCloudBookShelfCategoryActivity.class).setup().get();
        categories.onActionBarClick(null);
        UserCloudBookShelfSearchActivity search = Robolectric.buildActivity(UserCloudBookShelfSearchActivity.class,
                shadowOf(categories).getNextStartedActivity()).setup().get();
        typeAndPressTheKeyboardsKey((EditText) search.findViewById(R.id.edi_user_cloud_bf_key_word), "古城");
        final ListView results = (ListView) search.findViewById(R.id.list_user_cloud_bf_result);
        assertTrue(idleUntil(() -> laidOutTexts(results).contains("古城往事")));
        rowWith(laidOut(results), "古城往事").findViewById(R.id.item_user_cloud_bf_list_download).performClick();
        assertTrue(idleUntil(() -> "书籍下载完成,已放入书架".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertTrue(MainScreensTest.shelfTitles().toString(), idleUntil(() -> MainScreensTest.shelfTitles().contains("古城往事")));
        assertEquals("古城往事|作者:江南客|进度：\t25.00%(2026-01-02)|已下载|", laidOutTexts(laidOut(results)));
    }
}
