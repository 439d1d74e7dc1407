package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelverix.R;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.task.AddBookTask;
import com.pelverix.util.AppPreferences;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The marks and counts the app shows and clears, as a user meets them from the app's start, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BadgesScreensTest extends ScreenServer {

    @Before
    public void loggedOut() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
    }

    /**
     * The shelf's update infos of the books that a test's server added chapters to are static, and
     * only a shelf's view destroyed clears them: none is kept for the next test's server.
     */
    @After
    public void noUpdateInfosKept() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(BookShelfFragment.class, "bookUpdateMap")).clear();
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
     * next start (1 new), the book opened from the shelf reads it, and the mark goes, for good.
     */
    @Test
    public void aChapterTheServerAddsMarksTheShelfBookUntilItIsOpened() throws Exception {
        Context ctx = readOnceOnTheShelf();
        thirdChapterAdded();

        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(ctx));
        assertTrue(MainScreensTest.waitFor(() -> LocalReadingScreensTest.shelfRow(main, "韩山") != null
                && LocalReadingScreensTest.shelfRow(main, "韩山").findViewById(R.id.item_book_shelf_update_flag_layout).isShown()));
        assertEquals("1", ((TextView) LocalReadingScreensTest.shelfRow(main, "韩山").findViewById(R.id.item_book_shelf_update_flag_count)).getText().toString());
        ActivityController<BookReadingActivityNew> reader = UmdReadingScreensTest.readerFromShelf(main, "韩山");
        // the new chapter, picked from 目录, reads
        TxtReadingScreensTest.pickFromContents(reader.get(), 0, 2);
        assertTrue(page(reader.get()), idleUntil(() -> page(reader.get()).contains("少年驾着机甲走出了废土")));
        reader.pause().stop().destroy();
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
        Context ctx = inTheFeedPool();
        thirdChapterAdded();

        int asked = backend.data.count("/get_update_flag");
        MainScreensTest.start(MainActivity.class, MainActivity.createIntent(ctx));
        assertTrue(MainScreensTest.waitFor(() -> backend.data.count("/get_update_flag") > asked));
        MainScreensTest.idle(2000);
        BookFeedListActivity pool = Robolectric.buildActivity(BookFeedListActivity.class, BookFeedListActivity.createIntent(ctx)).setup().get();
        View page = pool.findViewById(android.R.id.content);
        assertTrue(laidOutTexts(page), idleUntil(() -> laidOutTexts(page).contains("铁甲少年|韩山|已更新：1章|修改|")));
    }

    /** 猫咪日记, on the shelf and opened once: a 第4话 the server adds marks its row (1 new) until the comic, opened from the shelf again, lists it and shows it. */
    @Test
    public void aComicsNewChapterMarksItsShelfRowUntilItIsOpened() throws Exception {
        Context ctx = onTheShelfOfANewInstall("1004");
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(ctx));
        comicFromTheShelf(main, "第3话 出门").pause().stop().destroy();
        JsonObject chapter = chapter("100404", "第4话 回家", 4);
        chapter.add("pages", new JsonParser().parse("[\"comic/100402-3.png\"]"));
        added("1004", chapter);

        MainActivity again = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(ctx));
        assertTrue(MainScreensTest.waitFor(() -> LocalReadingScreensTest.shelfRow(again, "猫咪日记") != null
                && LocalReadingScreensTest.shelfRow(again, "猫咪日记").findViewById(R.id.item_book_shelf_update_flag_layout).isShown()));
        assertEquals("1", ((TextView) LocalReadingScreensTest.shelfRow(again, "猫咪日记").findViewById(R.id.item_book_shelf_update_flag_count)).getText().toString());
        ActivityController<CartoonReadingActivity> comic = comicFromTheShelf(again, "第4话 回家");
        // picked in the menu, it shows its page
        ListView catalog = catalog(comic);
        catalog.performItemClick(catalog.getAdapter().getView(3, null, catalog), 3, 0);
        assertTrue(idleUntil(() -> StoreDetailScreensTest.firstPage(comic.get()).endsWith("comic/100402-3.png")));
        comic.pause().stop().destroy();
        assertTrue(MainScreensTest.waitFor(() -> LocalReadingScreensTest.shelfRow(again, "猫咪日记")
                .findViewById(R.id.item_book_shelf_update_flag_layout).getVisibility() != View.VISIBLE));
    }

    /** 夜雨声, on the shelf and played on to 第二集: a 第四集 the server adds marks its row (1 new) until the player, opened from the shelf again, lists it. */
    @Test
    public void anAudioBooksNewEpisodeMarksItsShelfRowUntilItIsPlayed() throws Exception {
        Context ctx = onTheShelfOfANewInstall("1005");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        AudioShelfScreensTest audio = new AudioShelfScreensTest();
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(ctx));
        assertTrue(MainScreensTest.waitFor(() -> LocalReadingScreensTest.shelfRow(main, "夜雨声") != null));
        View first = audio.playFromTheShelf(main, (RecyclerView) LocalReadingScreensTest.shelfRow(main, "夜雨声").getParent());
        assertTrue(shownTexts(first), idleUntil(() -> shownTexts(first).contains("第一集 雨夜")));
        withText(first, "下一集").performClick();
        assertTrue(shownTexts(first), idleUntil(() -> shownTexts(first).contains("第二集 灯下|00:0")));
        AudioJobsScreensTest.close(audio.player, audio.service);
        JsonObject chapter = chapter("100504", "第四集 归途", 4);
        chapter.addProperty("audio", "audio/100501.mp3");
        added("1005", chapter);

        MainActivity again = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(ctx));
        assertTrue(MainScreensTest.waitFor(() -> LocalReadingScreensTest.shelfRow(again, "夜雨声") != null
                && LocalReadingScreensTest.shelfRow(again, "夜雨声").findViewById(R.id.item_book_shelf_update_flag_layout).isShown()));
        assertEquals("1", ((TextView) LocalReadingScreensTest.shelfRow(again, "夜雨声").findViewById(R.id.item_book_shelf_update_flag_count)).getText().toString());
        View face = audio.playFromTheShelf(again, (RecyclerView) LocalReadingScreensTest.shelfRow(again, "夜雨声").getParent());
        StoreDetailScreensTest.tap(face, "播放列表");
        AudioPlayListActivity list = Robolectric.buildActivity(AudioPlayListActivity.class,
                shadowOf(audio.player.get()).getNextStartedActivityForResult().intent).setup().get();
        ListView episodes = (ListView) list.findViewById(R.id.act_audio_play_list);
        assertTrue(rows(episodes), idleUntil(() -> rows(episodes).contains("第四集 归途")));
        AudioJobsScreensTest.close(audio.player, audio.service);
        assertTrue(MainScreensTest.waitFor(() -> LocalReadingScreensTest.shelfRow(again, "夜雨声")
                .findViewById(R.id.item_book_shelf_update_flag_layout).getVisibility() != View.VISIBLE));
    }

    /**
     * 铁甲少年 in 养肥区 (20 chapters to wait for): the 20 chapters the server adds fatten it, and at the app's next start it
     * comes back to the shelf (20 new) with a notice that names it.
     */
    @Test
    public void aBookFattenedInTheFeedPoolComesBackToTheShelfWithANotice() throws Exception {
        Context ctx = inTheFeedPool();
        Thread.sleep(1000);
        for (int i = 3; i <= 22; i++) {
            JsonObject chapter = chapter(String.format("1008%02d", i), "第" + i + "章", i);
            chapter.addProperty("text", "\u3000\u3000少年驾着机甲走了很远。");
            backend.data.addChapter("1008", chapter);
        }
        MainActivity again = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(ctx));
        NotificationManager notices = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(MainScreensTest.waitFor(() -> shadowOf(notices).size() > 0));
        assertEquals("《铁甲少年》已更新至指定章节！快去阅读吧！", shadowOf(notices.getActiveNotifications()[0].getNotification()).getContentText().toString());
        assertTrue(MainScreensTest.waitFor(() -> LocalReadingScreensTest.shelfRow(again, "韩山") != null
                && LocalReadingScreensTest.shelfRow(again, "韩山").findViewById(R.id.item_book_shelf_update_flag_layout).isShown()));
        assertEquals("20", ((TextView) LocalReadingScreensTest.shelfRow(again, "韩山").findViewById(R.id.item_book_shelf_update_flag_count)).getText().toString());
    }

    /** The comic reader's menu, as it shows now. */
    private static ListView catalog(ActivityController<CartoonReadingActivity> comic) {
        return (ListView) comic.get().findViewById(R.id.cartoon_reading_menu_catalog_list);
    }

    /** The comic opened from its shelf row, once its menu lists the chapter. */
    private static ActivityController<CartoonReadingActivity> comicFromTheShelf(MainActivity main, String chapter) throws Exception {
        assertTrue(MainScreensTest.waitFor(() -> LocalReadingScreensTest.shelfRow(main, "猫咪日记") != null));
        LocalReadingScreensTest.shelfRow(main, "猫咪日记").performClick();
        assertTrue(MainScreensTest.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        ActivityController<CartoonReadingActivity> comic = Robolectric.buildActivity(CartoonReadingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        assertTrue(idleUntil(() -> rows(catalog(comic)).contains(chapter)));
        MainScreensTest.idle(2000);
        return comic;
    }

    /** As on a new install, 铁甲少年 put on the shelf and read once (the reader keeps its chapter count). */
    private static Context readOnceOnTheShelf() throws Exception {
        Context ctx = onTheShelfOfANewInstall("1008");
        Robolectric.buildActivity(BookReadingActivityNew.class, BookReadingActivityNew.createIntentByBookId(ctx, "1008")).setup().pause().stop();
        MainScreensTest.idle(2000);
        return ctx;
    }

    /** 铁甲少年, read once, put in 养肥区 from its shelf row's long press (加入养肥区). */
    private static Context inTheFeedPool() throws Exception {
        Context ctx = readOnceOnTheShelf();
        AppPreferences.setShareFeedPoolGuide(true);
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(ctx));
        assertTrue(MainScreensTest.waitFor(() -> LocalReadingScreensTest.shelfRow(main, "韩山") != null));
        LocalReadingScreensTest.shelfRow(main, "韩山").performLongClick();
        assertTrue(idleUntil(() -> ShelfJobsScreensTest.menu(main) != null && ShelfJobsScreensTest.row(ShelfJobsScreensTest.menu(main), "加入养肥区") != null));
        ShelfJobsScreensTest.row(ShelfJobsScreensTest.menu(main), "加入养肥区").performClick();
        assertTrue(MainScreensTest.waitFor(() -> "成功将 1本书加入养肥区".equals(ShadowToast.getTextOfLatestToast())));
        return ctx;
    }

    /** As on a new install, the book put on the shelf. */
    private static Context onTheShelfOfANewInstall(String bookId) throws Exception {
        new MainScreensTest().newInstall();
        noBooksKept();
        AppPreferences.setHobbySelected2(true, "test");
        Context ctx = RuntimeEnvironment.getApplication();
        assertTrue(String.valueOf(new AddBookTask(ctx, bookId, true).call()).endsWith("添加成功"));
        return ctx;
    }

    /** The server adds 铁甲少年's third chapter. */
    private void thirdChapterAdded() throws Exception {
        JsonObject chapter = chapter("100803", "第三章 远行", 3);
        chapter.addProperty("text", "\u3000\u3000少年驾着机甲走出了废土。");
        chapter.addProperty("words", 13);
        added("1008", chapter);
    }

    /** A free chapter, its content to be added. */
    private static JsonObject chapter(String id, String name, int order) {
        JsonObject chapter = new JsonObject();
        chapter.addProperty("id", id);
        chapter.addProperty("name", name);
        chapter.addProperty("order", order);
        chapter.addProperty("type", 2);
        chapter.addProperty("coin", 0);
        chapter.addProperty("words", 0);
        return chapter;
    }

    /** The chapter added on the server, a second after the reading (its update date counts in seconds). */
    private void added(String bookId, JsonObject chapter) throws Exception {
        Thread.sleep(1000);
        backend.data.addChapter(bookId, chapter);
    }
}
