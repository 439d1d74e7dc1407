package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.pelverix.R;
import com.pelverix.db.ReadRecordDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicLong;

import server.Community;
import server.User;

/** What a member's account carries to another install through the server: the cloud shelf's books, their reading, and its deletions. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncScreensTest extends ScreenServer {

    @Before
    public void newInstall() {
        new MainScreensTest().newInstall();
    }

    /**
     * On a new install, a member whose 铁甲少年 was read to its second chapter on another device
     * takes the book from 我的云书架: it opens where the other device left it.
     */
    @Test
    public void aBookTakenFromTheCloudShelfOnANewInstallOpensWhereTheOtherDeviceLeftIt() throws Exception {
        readToItsSecondChapterElsewhere(backend, memberWhoReadElsewhere());
        final UserCloudBookShelfActivity books = cloudShelfBooksShowing("铁甲少年");
        final ListView rows = laidOut((ListView) books.findViewById(R.id.act_user_cloud_bf_book_list));
        rowWith(rows, "铁甲少年").findViewById(R.id.item_user_cloud_bf_list_download).performClick();
        assertTrue(idleUntil(() -> MainScreensTest.shelfTitles().contains("铁甲少年")));
        final BookReadingActivityNew book = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1008")).setup().get();
        MainScreensTest.idle(3000);
        assertTrue(page(book), ReaderScreensTest.opened(book, "机甲的眼睛亮起来"));
    }

    /**
     * On a new install, a member whose 铁甲少年 was read to its second chapter on another device,
     * with the book on the shelf: once the app has started, the book opens where the other device
     * left it.
     */
    @Test
    public void theAppsStartOnANewInstallTakesDownAShelfBooksReadingFromAnotherDevice() throws Exception {
        readToItsSecondChapterElsewhere(backend, memberWhoReadElsewhere());
        // the app checks the sync at most once in 20 minutes, a time that outlives a test
        ReflectionHelpers.setStaticField(MainActivity.class, "lastCheckTime", new AtomicLong(0));
        new ShelfJobsScreensTest().shelfWith("1007", "1008");
        assertTrue(idleUntil(() -> ReadRecordDao.getReadRecordDao().getReadRecord("1008") != null));
        final BookReadingActivityNew book = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1008")).setup().get();
        MainScreensTest.idle(3000);
        assertTrue(page(book), ReaderScreensTest.opened(book, "机甲的眼睛亮起来"));
    }

    /** 铁甲少年 in the member's cloud progress, read to its second chapter on another device. */
    static void readToItsSecondChapterElsewhere(server.AppServer backend, User me) {
        JsonObject elsewhere = new JsonObject();
        elsewhere.addProperty("bookid", "1008");
        elsewhere.addProperty("chapter", 1);
        elsewhere.addProperty("totalPercent", 50.0);
        elsewhere.addProperty("lastReadDate", "2026-01-02 10:00:00");
        Community.of(backend).kept(me.id).progress.put("1008", elsewhere);
    }

    /**
     * 我的云书架 lists each category with its count; a book deleted from its category's list (long
     * press, 确定) leaves the server, and the categories show the count without it.
     */
    @Test
    public void aBookDeletedFromItsCategoryLeavesTheCloudAndTheCategoriesCount() throws Exception {
        User me = memberWhoReadElsewhere("1001", "1002");
        final UserCloudBookShelfCategoryActivity categories = Robolectric.buildActivity(UserCloudBookShelfCategoryActivity.class).setup().get();
        final View screen = categories.findViewById(android.R.id.content);
        assertTrue(shownTexts(screen), idleUntil(() -> shownTexts(screen).contains("所有书籍|2本")));
        assertTrue(shownTexts(screen), shownTexts(screen).contains("科幻|1本") && shownTexts(screen).contains("言情|1本"));
        ListView list = laidOut((ListView) categories.findViewById(R.id.act_user_cloud_bf_category_list));
        View scifi = rowWith(list, "科幻");
        list.performItemClick(scifi, list.indexOfChild(scifi), 0);
        final UserCloudBookShelfActivity books = Robolectric.buildActivity(UserCloudBookShelfActivity.class,
                shadowOf(categories).getNextStartedActivity()).setup().get();
        final View shown = books.findViewById(android.R.id.content);
        assertTrue(shownTexts(shown), idleUntil(() -> shownTexts(shown).contains("星河旅人")));
        assertFalse(shownTexts(shown).contains("星辰之下"));
        final ListView rows = laidOut((ListView) books.findViewById(R.id.act_user_cloud_bf_book_list));
        View row = rowWith(rows, "星河旅人");
        rows.getOnItemLongClickListener().onItemLongClick(rows, row, rows.getPositionForView(row), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        assertTrue(laidOutTexts(shown), idleUntil(() -> laidOutTexts(shown).endsWith("|共0本|")));
        assertFalse(Community.of(backend).kept(me.id).progress.containsKey("1001"));
        assertTrue(shownTexts(screen), idleUntil(() -> shownTexts(screen).contains("所有书籍|1本") && !shownTexts(screen).contains("科幻")));
    }

    /** The cloud shelf's search: a book found and deleted there (long press, 确定) leaves the results and the server. */
    @Test
    public void aBookDeletedFromTheCloudShelfsSearchLeavesTheCloud() throws Exception {
        User me = memberWhoReadElsewhere("1001", "1008");
        UserCloudBookShelfSearchActivity search = Robolectric.buildActivity(UserCloudBookShelfSearchActivity.class,
                UserCloudBookShelfSearchActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        typeAndPressTheKeyboardsKey((EditText) search.findViewById(R.id.edi_user_cloud_bf_key_word), "星河");
        final ListView results = (ListView) search.findViewById(R.id.list_user_cloud_bf_result);
        assertTrue(idleUntil(() -> laidOutTexts(results).contains("星河旅人")));
        View row = rowWith(laidOut(results), "星河旅人");
        results.getOnItemLongClickListener().onItemLongClick(results, row, results.getPositionForView(row), 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_ok).performClick();
        assertTrue(idleUntil(() -> "删除成功!".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertFalse(laidOutTexts(laidOut(results)).contains("星河旅人"));
        assertFalse(Community.of(backend).kept(me.id).progress.containsKey("1001"));
        assertTrue(Community.of(backend).kept(me.id).progress.containsKey("1008"));
    }
}
