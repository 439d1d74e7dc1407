/*
 * Drives the shelf, the shelf's search, the cloud shelf and the audio player through their
 * screens, and checks what each shows afterwards. Two helper test objects do the setup.
 * ShelfJobsScreensTest starts the main screen with the given book ids and exposes the shelf's list
 * in books. AudioJobsScreensTest opens the player and closes it. Each test starts from a new
 * install with the audio helper bound to this class's backend, and the player is closed after
 * every test, including tests that never opened it.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.audio.AudioPlayActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.Community;
import server.User;

/** The shelf's orders, groups, back key and search, 我的云书架's deletion, and the audio player's play list and sleep timer, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShelfAndPlayListScreensTest extends ScreenServer {

    /** The shelf's jobs: the main screen started with books, and the shelf's list. */
    private final ShelfJobsScreensTest shelf = new ShelfJobsScreensTest();

    /** The audio jobs: 夜雨声's player, and its closing. */
    private final AudioJobsScreensTest audio = new AudioJobsScreensTest();

    @Before
    public void newInstall() {
        new MainScreensTest().newInstall();
        // The audio helper is a separate instance, so without this it would not use this test's
        // backend.
        audio.backend = backend;
    }

    @After
    public void closePlayer() {
        audio.closePlayer();
    }

    /** The shelf's sort label tapped orders its books by title (书名排序), then by the latest added first (最近下载). */
    @Test
    public void theSortLabelOrdersTheShelfByTitleThenByDownload() throws Exception {
        final MainActivity main = shelf.shelfWith("1007", "1008", "1006");
        View label = main.findViewById(R.id.fg_book_shelf_sort_name);
        main.findViewById(R.id.fg_book_shelf_sort_list).performClick();
        // The label is tapped only after edit mode's bottom bar shows.
        assertTrue(idleUntil(() -> main.findViewById(R.id.fg_book_shelf_bottom_layout_edit).isShown()));
        label.performClick();
        // The ids were added as 1007, 1008, 1006, that is 海边的书店, 铁甲少年, 古城往事. By title they read
        // 古城往事, 海边的书店, 铁甲少年, and endsWith ignores whatever rows come before these three.
        assertTrue(laidOutTexts(shelf.books), MainScreensTest.waitFor(() -> "书名排序".equals(text(main, R.id.fg_book_shelf_sort_name))
                && laidOutTexts(shelf.books).endsWith("|古城往事|江南客|已读:0.0%|海边的书店|宋知|已读:0.0%|铁甲少年|韩山|已读:0.0%|")));
        label.performClick();
        // Latest added first reverses the adding order: 1006 古城往事, then 1008 铁甲少年, then 1007
        // 海边的书店.
        assertTrue(laidOutTexts(shelf.books), MainScreensTest.waitFor(() -> "最近下载".equals(text(main, R.id.fg_book_shelf_sort_name))
                && laidOutTexts(shelf.books).endsWith("|古城往事|江南客|已读:0.0%|铁甲少年|韩山|已读:0.0%|海边的书店|宋知|已读:0.0%|")));
    }

    /** The back key in a group opened and put in edit mode first leaves edit mode, then the group, back to the shelf's root. */
    @Test
    public void theBackKeyLeavesEditModeThenTheGroup() throws Exception {
        final MainActivity main = shelf.shelfWith("1007");
        // Opening the group 共3本 replaces the root rows: its book by 林远 appears and the root book
        // by 宋知 goes, which the wait checks.
        StartPathsScreensTest.rowOf(shelf.books, "共3本").performClick();
        assertTrue(idleUntil(() -> laidOutTexts(shelf.books).contains("林远") && !laidOutTexts(shelf.books).contains("宋知")));
        main.findViewById(R.id.fg_book_shelf_sort_list).performClick();
        assertTrue(idleUntil(() -> main.findViewById(R.id.fg_book_shelf_bottom_layout_edit).isShown()));
        // The first back must be consumed (true) and close only edit mode; the group's rows must
        // still show.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(MainScreensTest.waitFor(() -> !main.findViewById(R.id.fg_book_shelf_bottom_layout_edit).isShown()));
        assertTrue(laidOutTexts(shelf.books).contains("林远"));
        // The second back, now outside edit mode, leaves the group, so the root again lists the
        // tile 共3本 and 宋知's book.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(laidOutTexts(shelf.books), idleUntil(() -> laidOutTexts(shelf.books).contains("|共3本|") && laidOutTexts(shelf.books).contains("宋知")));
    }

    /** A group's 删除此分组(包括书籍), confirmed, takes the group and its books off the shelf. */
    @Test
    public void aGroupDeletedWithItsBooksTakesThemOffTheShelf() throws Exception {
        final MainActivity main = shelf.shelfWith("1007", "1008");
        main.findViewById(R.id.fg_book_shelf_sort_list).performClick();
        assertTrue(idleUntil(() -> main.findViewById(R.id.fg_book_shelf_bottom_layout_edit).isShown()));
        // 韩山's row is 铁甲少年 (1008), selected here in edit mode for the move.
        StartPathsScreensTest.rowOf(shelf.books, "韩山").performClick();
        main.findViewById(R.id.fg_book_shelf_move).performClick();
        assertTrue(idleUntil(() -> ShelfJobsScreensTest.menu(main) != null && withText(ShelfJobsScreensTest.menu(main), "移到新目录") != null));
        StoreDetailScreensTest.tap(ShelfJobsScreensTest.menu(main), "移到新目录");
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.dialog_content)).setText("机甲");
        name.findViewById(R.id.dialog_ok).performClick();
        // The new group holds only the one selected book, hence 机甲|共1本.
        assertTrue(idleUntil(() -> laidOutTexts(shelf.books).contains("机甲|共1本")));
        main.findViewById(R.id.fg_book_shelf_finished).performClick();

        StartPathsScreensTest.rowOf(shelf.books, "机甲").performLongClick();
        assertTrue(idleUntil(() -> ShelfJobsScreensTest.menu(main) != null && withText(ShelfJobsScreensTest.menu(main), "删除此分组(包括书籍)") != null));
        StoreDetailScreensTest.tap(ShelfJobsScreensTest.menu(main), "删除此分组(包括书籍)");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("提示|确认要删除机甲这个分组吗？包括该分组里面的书籍|取消|确定|", shownTexts(confirm.getWindow().getDecorView()));
        confirm.findViewById(R.id.dialog_ok).performClick();
        // The book must be gone from the stored shelf titles, not only from the view.
        assertTrue(idleUntil(() -> !laidOutTexts(shelf.books).contains("机甲") && !MainScreensTest.shelfTitles().contains("铁甲少年")));
        // 海边的书店 stayed in the root, so only the group's own book was deleted.
        assertTrue(MainScreensTest.shelfTitles().contains("海边的书店"));
    }

    /**
     * The shelf's 搜索: a typed word shows the first shelf book that holds it, and 查看全部书架书籍
     * all of them; a book's 阅读 opens it in the reader.
     */
    @Test
    public void theShelfsSearchListsItsBooksAsTheWordIsTyped() throws Exception {
        final MainActivity main = shelf.shelfWith("1007");
        main.findViewById(R.id.fg_book_shelf_soft_search).performClick();
        // Robolectric only records the started intent, so the search screen is built and set up
        // from it here.
        BookSearchActivity search = Robolectric.buildActivity(BookSearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) search.findViewById(R.id.layout_actionbar_search_txt_new)).setText("星");
        final View screen = search.getWindow().getDecorView();
        // The typed 星 reads first, then one matching book with its 阅读 button, then a link counting
        // all 2 matching shelf books.
        assertTrue(laidOutTexts(screen), MainScreensTest.waitFor(() -> laidOutTexts(screen).startsWith("星|星河旅人|阅读|查看全部书架书籍(2)|")));
        StoreDetailScreensTest.tap(screen, "查看全部书架书籍(2)");
        assertTrue(laidOutTexts(screen), laidOutTexts(screen).startsWith("星|星河旅人|阅读|星辰之下|阅读|"));
        StoreDetailScreensTest.tap(screen, "阅读");
        assertTrue(idleUntil(() -> shadowOf(search).peekNextStartedActivity() != null));
        assertEquals(BookReadingActivityNew.class.getName(), shadowOf(search).peekNextStartedActivity().getComponent().getClassName());
        // The peek above waited for the start without consuming it; getNextStartedActivity
        // consumes it here to read book_id.
        assertEquals("1001", shadowOf(search).getNextStartedActivity().getStringExtra("book_id"));
    }

    /** 第二集 picked in the player's 播放列表 plays in the player, and the list closes. */
    @Test
    public void anEpisodePickedInThePlayListPlays() throws Exception {
        noBooksKept();
        AudioPlayActivity player = audio.player(600000);
        final View face = player.getWindow().getDecorView();
        StoreDetailScreensTest.tap(face, "播放列表");
        // The list is started for a result, so its intent comes from
        // getNextStartedActivityForResult.
        AudioPlayListActivity list = Robolectric.buildActivity(AudioPlayListActivity.class,
                shadowOf(player).getNextStartedActivityForResult().intent).setup().get();
        final ListView episodes = (ListView) list.findViewById(R.id.act_audio_play_list);
        assertTrue(idleUntil(() -> rows(episodes).contains("第二集 灯下")));
        StoreDetailScreensTest.tap(laidOut(episodes), "第二集 灯下");
        assertTrue(list.isFinishing());
        // Robolectric does not pass the finished list's result back on its own, so its code and
        // intent are handed to the player here.
        shadowOf(player).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // The picked episode must show with a time starting 00:0 and a button reading 暂停.
        assertTrue(shownTexts(face), idleUntil(() -> shownTexts(face).contains("第二集 灯下|00:0") && shownTexts(face).contains("|暂停|")));
    }

    /** 定时's 15分钟 counts down on its button, and the choices offer 关闭定时 then, which stops it. */
    @Test
    public void theSleepTimerCountsDownOnItsButtonAndIsClosed() throws Exception {
        noBooksKept();
        final View face = audio.player(600000).getWindow().getDecorView();
        // The timer button is the second child of the row that holds 播放列表.
        final View timer = ((ViewGroup) withText(face, "播放列表").getParent()).getChildAt(1);
        timer.performClick();
        // The choices open in a popup window, read from the application's latest one; with no
        // timer running there are four.
        View choices = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("15分钟|30分钟|60分钟|90分钟|", shownTexts(choices));
        StoreDetailScreensTest.tap(choices, "15分钟");
        // Counted down from 15:00, the text right after 播放列表 must read 14:50 to 14:59, so between
        // one and ten seconds have passed.
        assertTrue(shownTexts(face), idleUntil(() -> shownTexts(face).matches(".*\\|播放列表\\|14:5\\d\\|")));
        timer.performClick();
        choices = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // With a timer running, a fifth choice, 关闭定时, is added.
        assertEquals("15分钟|30分钟|60分钟|90分钟|关闭定时|", shownTexts(choices));
        StoreDetailScreensTest.tap(choices, "关闭定时");
        // Two idle seconds would let a countdown still running rewrite the button, so 关闭定时 still
        // showing afterwards means it stopped.
        MainScreensTest.idle(2000);
        assertTrue(shownTexts(face), shownTexts(face).endsWith("|播放列表|关闭定时|"));
    }

    /** A book of 我的云书架 pressed long and its deletion confirmed goes from the list, its count and the server. */
    @Test
    public void aCloudShelfBookPressedLongIsDeleted() throws Exception {
        // The returned member's id is needed to read the server's kept books at the end.
        User me = memberWhoReadElsewhere("1006");
        final UserCloudBookShelfActivity books = cloudShelfBooksShowing("古城往事");
        final ListView rows = laidOut((ListView) books.findViewById(R.id.act_user_cloud_bf_book_list));
        View row = rowWith(rows, "古城往事");
        // The long-press listener is called directly, with the row's position and an id of 0.
        rows.getOnItemLongClickListener().onItemLongClick(rows, row, rows.getPositionForView(row), 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("删除提示|是否确认删除当前书籍?|取消|确定|", shownTexts(confirm.getWindow().getDecorView()));
        confirm.findViewById(R.id.dialog_ok).performClick();
        final View screen = books.getWindow().getDecorView();
        assertTrue(laidOutTexts(screen), idleUntil(() -> laidOutTexts(screen).endsWith("|共0本|")));
        // An empty kept progress for this member shows the deletion reached the server, not only
        // the list.
        assertTrue(Community.of(backend).kept(me.id).progress.isEmpty());
    }
}
