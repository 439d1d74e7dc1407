/*
 * Drives the bookshelf's feed-pool flow, a book comment's page and the newcomer welfare page
 * through Robolectric, and checks what each screen shows. feedGuideToShelfMenu starts from a new
 * install with one read book, moves that book into 养肥区 through the shelf's edit mode and taps
 * through both guide steps. It then stores the shelf menu's content view in shelfMenu, so addMenu
 * and the pool test must call it before they read that field. Popups are read back through
 * latestPopup after each tap, and the tip is found by scanning the window manager's root views.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.api.BookClubService;

import com.pelverix.R;
import com.pelverix.base.SupperApplication;
import com.pelverix.task.AddBookTask;
import com.pelverix.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The shelf's feed-pool guide and the menus it leads to, a liked comment's page, and the newcomer
 * page's tip, each run from its screen on the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfPopupsScreensTest extends ScreenServer {

    /**
     * The Robolectric application context, used to build intents and to run AddBookTask directly.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Returns the newest PopupWindow that Robolectric recorded for the application, so each tap
     * that opens a popup changes what this returns; callers keep a popup in a local variable
     * before a later tap replaces it.
     */
    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * A read book goes into 养肥区 from the shelf's edit mode; the guide's two steps,
     * each tapped, leave the shelf's menu showing.
     */
    private MainActivity feedGuideToShelfMenu() throws Exception {
        // Starts from the state that MainScreensTest.newInstall sets up, then calls AddBookTask
        // synchronously so book "1008" is on the shelf before any screen starts.
        new MainScreensTest().newInstall();
        AppPreferences.setHobbySelected2(true, "test");
        new AddBookTask(ctx, "1008", true).call();
        // The reader keeps the book's record when it is left.
        ActivityController<BookReadingActivityNew> reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(ctx, "1008")).setup();
        // Lets the reader load the book for 3000 ms of looper time before it is paused, stopped
        // and destroyed.
        MainScreensTest.idle(3000);
        reader.pause().stop().destroy();

        final MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(ctx));
        ViewGroup frame = (ViewGroup) main.findViewById(R.id.fg_book_shelf_frame_layout);
        // The shelf's list is taken to be the frame layout's last child.
        final RecyclerView books = (RecyclerView) frame.getChildAt(frame.getChildCount() - 1);
        // The book's own row shows its author.
        assertTrue(MainScreensTest.waitFor(() -> MainScreensTest.row(books, "韩山") != null));
        // Edit mode: check the book and put it into 养肥区.
        main.findViewById(R.id.fg_book_shelf_sort_list).performClick();
        // The add-to-pool icon only shows in edit mode, so the wait makes sure edit mode is on
        // before the row is checked.
        assertTrue(MainScreensTest.waitFor(() -> main.findViewById(R.id.fg_book_shelf_add_feed_iv).isShown()));
        MainScreensTest.row(books, "韩山").performClick();
        main.findViewById(R.id.fg_book_shelf_add_feed_iv).performClick();
        assertTrue(MainScreensTest.waitFor(() -> "已成功将 1本书籍加入养肥区".equals(ShadowToast.getTextOfLatestToast())));

        // The first guide step must be the newest popup right after the toast; it is read before
        // any further tap opens another.
        View step1 = latestPopup().getContentView().findViewById(R.id.pop_feed_guide_setp1_ll);
        assertEquals("书籍已放入养肥区，攒够章节再来一口气读完|点击任意处继续|", shownTexts(step1));
        // The guide step is required to be taller than half the screen, which shows it is laid out
        // as a near full-screen overlay.
        assertTrue(step1.getHeight() > SupperApplication.getScreenHeight() / 2);
        step1.performClick();
        // Tapping the first step opens the shelf menu at once, so that popup is kept here. The
        // second guide step only becomes the latest popup after the 500 ms idle that follows.
        PopupWindow sort = latestPopup();
        MainScreensTest.idle(500);
        PopupWindow guide2 = latestPopup();
        View step2 = guide2.getContentView().findViewById(R.id.pop_feed_guide_setp2_ll);
        assertEquals("养肥区在这里，随时查看养肥的书籍|我知道了|", shownTexts(step2));
        assertTrue(step2.getHeight() > SupperApplication.getScreenHeight() / 2);
        step2.performClick();
        // Tapping the second step closes only the guide, and the shelf menu it sat over stays
        // showing.
        assertFalse(guide2.isShowing());
        assertTrue(sort.isShowing());
        assertEquals("编辑书架|导入书籍|养肥区|", shownTexts(sort.getContentView()));
        // Kept for addMenu and the pool test, which tap entries in this menu after this method
        // returns.
        shelfMenu = sort.getContentView();
        return main;
    }

    /** The shelf's menu that the feed guide leaves showing. */
    private View shelfMenu;

    /** The shelf's menu, its 导入书籍 tapped: the add menu. */
    private MainActivity addMenu() throws Exception {
        MainActivity main = feedGuideToShelfMenu();
        // Depends on shelfMenu, which the call above has just set.
        shelfMenu.findViewById(R.id.popup_book_sort_tv_sort_import_book).performClick();
        return main;
    }

    @Test
    public void theFeedGuideTappedOnLeadsToTheAddMenu() throws Exception {
        addMenu();
        // The add menu is whatever popup the tap on 导入书籍 opened last, and it must list exactly
        // these four entries in order.
        assertEquals("导入本机书籍|去书城下载更多|WiFi传书|从云书架导入|", shownTexts(latestPopup().getContentView()));
    }

    @Test
    public void withoutWifiTheAddMenusWifiEntryOffersTheDataCable() throws Exception {
        MainActivity main = addMenu();
        // Tapping the Wi-Fi entry opens a popup offering only 取消 and the data-cable route, rather
        // than starting a transfer.
        latestPopup().getContentView().findViewById(R.id.popup_book_shelf_add_wifi_upload_2).performClick();
        View popup = latestPopup().getContentView();
        assertEquals("取消|数据线传书|", shownTexts(popup));
        popup.findViewById(R.id.popup_upload_data_line).performClick();
        // The intent that the tap on 数据线传书 started is built into a real DataLineUploadActivity
        // below, so its step list can be checked.
        Intent guide = MainScreensTest.next(main);
        assertEquals(DataLineUploadActivity.class.getName(), guide.getComponent().getClassName());
        // Each step of the guide reads its label, then its words.
        String steps = laidOutTexts(MainScreensTest.start(DataLineUploadActivity.class, guide).findViewById(R.id.act_data_line_import_list));
        assertTrue(steps, steps.contains("第一步:|使用手机连接电脑"));
        assertTrue(steps, steps.contains("第五步:|进入书籍筛选界面"));
    }

    /**
     * 养肥区 from the shelf's menu: its guide shows its words and a tap on it loads the pool; in edit
     * mode a tap on the book's row checks it, and 放回书架 puts it back on the shelf.
     */
    @Test
    public void aBookCheckedInTheFeedPoolGoesBackToTheShelf() throws Exception {
        MainActivity main = feedGuideToShelfMenu();
        shelfMenu.findViewById(R.id.popup_book_sort_tv_feed_pool).performClick();
        // The pool screen is built from the intent that the menu tap started. Its guide only
        // appears as a popup after the 500 ms idle.
        BookFeedListActivity pool = Robolectric.buildActivity(BookFeedListActivity.class, MainScreensTest.next(main)).setup().get();
        MainScreensTest.idle(500);
        View guide = latestPopup().getContentView().findViewById(R.id.pop_feed_pool_guide_ll);
        assertEquals("点击修改，设置书籍养肥的章节数|我知道了|", shownTexts(guide));
        assertTrue(guide.getHeight() > SupperApplication.getScreenHeight() / 2);
        guide.performClick();
        final View page = pool.findViewById(android.R.id.content);
        // The book's row is read as title, author, chapters updated and the 修改 button, joined by
        // '|'.
        assertTrue(idleUntil(() -> laidOutTexts(page).contains("铁甲少年|韩山|已更新：0章|修改|")));
        assertTrue(laidOutTexts(page), laidOutTexts(page).startsWith("返回|编辑|"));
        // 修改 offers the chapter counts; 50章 is saved for the book.
        ViewGroup list = (ViewGroup) pool.findViewById(R.id.fg_book_list_all_base_lv);
        // 修改 on the book's row opens the chapter-count picker popup.
        withText(list, "修改").performClick();
        assertTrue(idleUntil(() -> laidOutTexts(latestPopup().getContentView()).contains("50章")));
        RecyclerView counts = (RecyclerView) latestPopup().getContentView().findViewById(R.id.pop_bf_chapters_st_rv);
        ((View) withText(counts, "50章").getParent()).performClick();
        // Confirms the picked count. The toast that follows names the book and the count saved for
        // it.
        latestPopup().getContentView().findViewById(R.id.pop_right_text_tv).performClick();
        assertTrue(idleUntil(() -> "铁甲少年 养肥章节数设置为50".equals(ShadowToast.getTextOfLatestToast())));

        // Switches the pool to edit mode, where the put-back button starts with a count of 0.
        pool.findViewById(R.id.bf_right_text_tv).performClick();
        assertTrue(laidOutTexts(page), laidOutTexts(page).endsWith("放回书架 (0)|"));
        View mask = null;
        // Finds the pool row that shows the book and takes its mask. In edit mode the mask takes
        // the row's taps, which check the book.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shownTexts(list.getChildAt(i)).contains("铁甲少年")) {
                mask = list.getChildAt(i).findViewById(R.id.item_bf_mask_ll);
            }
        }
        assertTrue(mask.isShown() && mask.getHeight() > 0);
        mask.performClick();
        // One checked book raises the put-back button's count to 1.
        assertEquals("放回书架 (1)", text(pool, R.id.tv_put_back_bookshelf));
        pool.findViewById(R.id.tv_put_back_bookshelf).performClick();
        assertTrue(idleUntil(() -> "已成功将1本书籍放回书架".equals(ShadowToast.getTextOfLatestToast())));
        // Once the only book is put back, the pool shows its empty text, and the shelf below must
        // list the book's row again.
        assertTrue(laidOutTexts(page), laidOutTexts(page).contains("养肥区暂无书籍"));
        ViewGroup frame = (ViewGroup) main.findViewById(R.id.fg_book_shelf_frame_layout);
        final RecyclerView books = (RecyclerView) frame.getChildAt(frame.getChildCount() - 1);
        assertTrue(MainScreensTest.waitFor(() -> MainScreensTest.row(books, "韩山") != null));
    }

    /**
     * Builds and sets up a new DiscussDetailActivity for the comment id each time it is called, so
     * the second call shows the page as it loads afresh.
     */
    private DiscussDetailActivity commentPage(String comment) {
        return Robolectric.buildActivity(DiscussDetailActivity.class,
                DiscussDetailActivity.buildSpecialIntent(ctx, comment, "书籍评论", "test")).setup().get();
    }

    @Test
    public void aLikedCommentsPageListsItsReplies() throws Exception {
        registerAuthenticator();
        member("13800000051");
        // The comment is posted directly through BookClubService by the first member; a second
        // member is then made current, so the like and the reply on the page come from another
        // user.
        String comment = new BookClubService().postComment("1001", null, "航标那一章写得真好", 0);
        member("13800000052");
        DiscussDetailActivity page = commentPage(comment);
        final ListView list = (ListView) page.findViewById(R.id.act_bcsd_list);
        assertTrue(idleUntil(() -> shownTexts(list).contains("航标那一章写得真好")));
        // A like adds the user's avatar.
        page.findViewById(R.id.act_bcsd_bottom_layout_like).performClick();
        assertTrue(idleUntil(() -> "+1".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // A single like leaves exactly one avatar in the praise row.
        assertEquals(1, ((ViewGroup) page.findViewById(R.id.act_bcsl_praise_ll)).getChildCount());
        EditText reply = (EditText) page.findViewById(R.id.act_bcsd_bottom_layout_replay_edit);
        shadowOf(page).setCurrentFocus(reply);
        reply.setText("我也喜欢那一章");
        page.findViewById(R.id.act_bcsd_bottom_layout_send_reply).performClick();
        assertTrue(idleUntil(() -> rows(list).contains("我也喜欢那一章")));

        // Opened again, the liked comment's page shows its liker's avatar and lists its reply.
        final DiscussDetailActivity again = commentPage(comment);
        // The reopened page must load the reply and show one avatar again without its 加载失败 text,
        // which checks that both were stored and not only drawn locally.
        final ListView replies = (ListView) again.findViewById(R.id.act_bcsd_list);
        assertTrue(idleUntil(() -> rows(replies).contains("我也喜欢那一章")));
        assertFalse(shownTexts(again.getWindow().getDecorView()).contains("加载失败"));
        assertEquals(1, ((ViewGroup) again.findViewById(R.id.act_bcsl_praise_ll)).getChildCount());
    }

    /** The tip's message view in a window the app added, or null. */
    private static TextView tip() {
        // Walks every root view that WindowManagerGlobal holds and returns the first tip message
        // view found. It returns null until the tip's window has been added.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View v = windows.getRootView(name).findViewById(R.id.tip_layout_msg_tv);
            if (v != null) {
                return (TextView) v;
            }
        }
        return null;
    }

    @Test
    public void theNewcomersFreeReadingShowsItsTip() throws Exception {
        registerAuthenticator();
        loggedInMember(0);
        NewcomerWelfareActivity welfare = Robolectric.buildActivity(NewcomerWelfareActivity.class).setup().get();
        final ListView list = (ListView) welfare.findViewById(R.id.act_welfare_list);
        assertTrue(idleUntil(() -> rows(list).contains("新人免费读")));
        // Searches the adapter rather than the visible children: each item's view is built and the
        // row that shows 新人免费读 is clicked by its position, with that position also passed as the
        // item id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (shownTexts(list.getAdapter().getView(i, null, list)).contains("新人免费读")) {
                list.performItemClick(null, i, i);
            }
        }
        // Waits for the tip window, then idles 1000 ms before reading it. tip() is looked up again
        // on each call, so every assertion reads the window that is current at that moment.
        assertTrue(idleUntil(() -> tip() != null));
        MainScreensTest.idle(1000);
        assertEquals("领取成功：获得3天全场免费", tip().getText().toString());
        assertTrue(tip().isShown());
        // A positive width on the tip's background shows the window was actually laid out, not
        // only added.
        assertTrue(((View) tip().getParent()).findViewById(R.id.tip_layout_msg_bg).getWidth() > 0);
    }
}
