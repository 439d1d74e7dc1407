package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelverix.R;
import com.pelverix.task.AddBookTask;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The marks and counts the app shows and clears, as a user meets them from the app's start, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BadgesPassScreensTest extends ScreenServer {

    @Before
    public void loggedOut() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
    }

    /** The two other notices read, the reply left unread is deleted (long press, 确定): 我的 shows no 消息中心 dot on coming back. */
    @Test
    public void theMessageDotGoesWhenTheOnlyUnreadNoticeIsDeleted() throws Exception {
        MessageJobsScreensTest jobs = new MessageJobsScreensTest();
        jobs.backend = backend;
        jobs.myCommentRepliedBy("13800000041");
        ActivityController<MainActivity> app = MessageJobsScreensTest.appStart();
        final ListView entries = (ListView) app.get().findViewById(R.id.fg_user_center_list_view);
        assertTrue(idleUntil(() -> MessageJobsScreensTest.dotShown(entries)));
        MessageCenterActivity center = MessageJobsScreensTest.messageCentre(app.get());
        final ListView list = (ListView) center.findViewById(R.id.fg_notice_list);
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 3));
        list.performItemClick(null, 1, 0);
        list.performItemClick(null, 2, 0);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
        assertTrue(rows(list), list.getAdapter().getCount() == 2);
        center.finish();
        app.pause().resume();
        assertTrue(idleUntil(() -> !MessageJobsScreensTest.dotShown(entries)));
    }

    /**
     * 铁甲少年, on the shelf and read once: a third chapter the server adds marks its row at the app's
     * next start (1 new), and the mark goes once the book is opened from the shelf, for good.
     */
    @Test
    public void aChapterTheServerAddsMarksTheShelfBookUntilItIsOpened() throws Exception {
        Context ctx = readOnceOnTheShelf();
        thirdChapterAdded();

        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(ctx));
        assertTrue(MainScreensTest.waitFor(() -> LocalReadingScreensTest.shelfRow(main, "韩山") != null
                && LocalReadingScreensTest.shelfRow(main, "韩山").findViewById(R.id.item_book_shelf_update_flag_layout).isShown()));
        assertEquals("1", ((TextView) LocalReadingScreensTest.shelfRow(main, "韩山").findViewById(R.id.item_book_shelf_update_flag_count)).getText().toString());
        UmdReadingScreensTest.readerFromShelf(main, "韩山").pause().stop().destroy();
        assertTrue(MainScreensTest.waitFor(() -> LocalReadingScreensTest.shelfRow(main, "韩山")
                .findViewById(R.id.item_book_shelf_update_flag_layout).getVisibility() != View.VISIBLE));

        // nor does it come back at the app's next start, once the server has been asked again
        int asked = backend.data.count("/get_update_flag");
        MainActivity again = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(ctx));
        assertTrue(MainScreensTest.waitFor(() -> backend.data.count("/get_update_flag") > asked));
        MainScreensTest.idle(2000);
        assertEquals(View.GONE, LocalReadingScreensTest.shelfRow(again, "韩山").findViewById(R.id.item_book_shelf_update_flag_layout).getVisibility());
    }

    /** 铁甲少年, read once and put in 养肥区 from its row's long press: a chapter the server adds counts in the pool (已更新：1章) from the app's next start. */
    @Test
    public void aChapterTheServerAddsCountsInTheFeedPool() throws Exception {
        Context ctx = readOnceOnTheShelf();
        AppPreferences.setShareFeedPoolGuide(true);
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(ctx));
        assertTrue(MainScreensTest.waitFor(() -> LocalReadingScreensTest.shelfRow(main, "韩山") != null));
        LocalReadingScreensTest.shelfRow(main, "韩山").performLongClick();
        assertTrue(idleUntil(() -> ShelfJobsScreensTest.menu(main) != null && ShelfJobsScreensTest.row(ShelfJobsScreensTest.menu(main), "加入养肥区") != null));
        ShelfJobsScreensTest.row(ShelfJobsScreensTest.menu(main), "加入养肥区").performClick();
        assertTrue(MainScreensTest.waitFor(() -> "成功将 1本书加入养肥区".equals(ShadowToast.getTextOfLatestToast())));
        thirdChapterAdded();

        int asked = backend.data.count("/get_update_flag");
        MainScreensTest.start(MainActivity.class, MainActivity.createIntent(ctx));
        assertTrue(MainScreensTest.waitFor(() -> backend.data.count("/get_update_flag") > asked));
        MainScreensTest.idle(2000);
        BookFeedListActivity pool = Robolectric.buildActivity(BookFeedListActivity.class, BookFeedListActivity.createIntent(ctx)).setup().get();
        View page = pool.findViewById(android.R.id.content);
        assertTrue(laidOutTexts(page), idleUntil(() -> laidOutTexts(page).contains("铁甲少年|韩山|已更新：1章|修改|")));
    }

    /** As on a new install, 铁甲少年 put on the shelf and read once (the reader keeps its chapter count). */
    private static Context readOnceOnTheShelf() throws Exception {
        new MainScreensTest().newInstall();
        noBooksKept();
        AppPreferences.setHobbySelected2(true, "test");
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("铁甲少年添加成功", new AddBookTask(ctx, "1008", true).call());
        Robolectric.buildActivity(BookReadingActivityNew.class, BookReadingActivityNew.createIntentByBookId(ctx, "1008")).setup().pause().stop();
        MainScreensTest.idle(2000);
        return ctx;
    }

    /** The server adds 铁甲少年's third chapter, a second after the reading (its update date counts in seconds). */
    private void thirdChapterAdded() throws Exception {
        Thread.sleep(1000);
        JsonObject chapter = new JsonObject();
        chapter.addProperty("id", "100803");
        chapter.addProperty("name", "第三章 远行");
        chapter.addProperty("order", 3);
        chapter.addProperty("type", 2);
        chapter.addProperty("coin", 0);
        chapter.addProperty("text", "\u3000\u3000少年驾着机甲走出了废土。");
        chapter.addProperty("words", 13);
        backend.data.addChapter("1008", chapter);
    }
}
