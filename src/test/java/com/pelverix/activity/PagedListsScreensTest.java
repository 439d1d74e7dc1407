package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import app.api.BookClubService;
import app.api.UserService;

import com.pelverix.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Lists that load their next page at their end and refresh on a pull, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PagedListsScreensTest extends ScreenServer {

    /** A new install, nobody logged in, as BookEndJobsScreensTest starts. */
    @Before
    public void newInstall() throws Exception {
        new BookEndJobsScreensTest().newInstall();
    }

    /** The list scrolled down to its last row, where the finger lets go (laid out tall enough to show it). */
    static void scrollToEnd(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 60000);
        ((AbsListView.OnScrollListener) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** A finger pulls the list down from its top by 800 pixels and lets go. */
    static void pullDown(ListView list) {
        laidOut(list);
        list.setSelection(0);
        laidOut(list);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
        for (int y = 150; y <= 900; y += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 200, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 950, MotionEvent.ACTION_UP, 200, 900, 0));
    }

    /** The values of the query's parameter in the calls made to the path, in order ("" where it was not sent). */
    static String asked(server.AppServer backend, String path, String name) {
        StringBuilder out = new StringBuilder();
        synchronized (backend.data.calls) {
            for (String c : backend.data.calls) {
                android.net.Uri u = android.net.Uri.parse("http://h" + c.substring(c.indexOf(' ') + 1));
                if (u.getPath().equals(path)) {
                    String v = u.getQueryParameter(name);
                    out.append(v == null ? "" : v).append(',');
                }
            }
        }
        return out.toString();
    }

    /** The texts of the recycler's rows, as its adapter draws them. */
    static String rows(android.support.v7.widget.RecyclerView list) {
        android.support.v7.widget.RecyclerView.Adapter a = list.getAdapter();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < a.getItemCount(); i++) {
            android.support.v7.widget.RecyclerView.ViewHolder h = a.createViewHolder(list, a.getItemViewType(i));
            a.bindViewHolder(h, i);
            out.append(shownTexts(h.itemView));
        }
        return out.toString();
    }

    /** A finger pulls the pull-to-refresh frame down from near its top by 550 pixels and lets go. */
    static void pullFrameDown(View frame) {
        long t = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 150, 0));
        for (int y = 160; y <= 700; y += 20) {
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 100, 700, 0));
    }

    /**
     * The list, paged to its end, pushed there once more (no page past 2 asked for the path's
     * pageIndex, 已显示全部 shown), then pulled down: page 1 is asked again, and the list then shows
     * what refreshed checks.
     */
    private void endMarkedThenPulled(final ListView list, final String path, final String first,
            final java.util.concurrent.Callable<Boolean> refreshed) throws Exception {
        MainScreensTest.idle(500);
        scrollToEnd(list);
        MainScreensTest.idle(500);
        assertEquals(first + "2,", asked(backend, path, "pageIndex"));
        assertTrue(rows(list).contains("已显示全部"));
        pullDown(list);
        assertTrue(idleUntil(() -> asked(backend, path, "pageIndex").equals(first + "2,1,") && refreshed.call()));
    }

    /**
     * The recycler, paged to its end, pushed there once more (no page past 2 asked for the path's
     * parameter), then back at its top with its frame pulled: page 1 is asked again, and the list
     * then shows what refreshed checks.
     */
    private void noMoreAskedThenPulled(final android.support.v7.widget.RecyclerView list, View frame, final String path,
            final String name, final String first, final java.util.concurrent.Callable<Boolean> refreshed) throws Exception {
        MainScreensTest.idle(500);
        list.scrollBy(0, 100000);
        MainScreensTest.idle(500);
        assertEquals(first + "2,", asked(backend, path, name));
        list.scrollBy(0, -100000);
        MainScreensTest.idle(500);
        pullFrameDown(frame);
        assertTrue(asked(backend, path, name), idleUntil(() -> asked(backend, path, name).equals(first + "2,1,") && refreshed.call()));
    }

    /** 25 books the member has uploaded, 港口第1册 to 港口第25册, their ids the prefix and their number. */
    private void harbourUploads(server.User member, String idPrefix) {
        for (int i = 1; i <= 25; i++) {
            com.google.gson.JsonObject up = new com.google.gson.JsonObject();
            up.addProperty("id", idPrefix + i);
            up.addProperty("title", "港口第" + i + "册");
            up.addProperty("author", "林远");
            up.addProperty("intro", "");
            up.addProperty("img", "cover.png");
            server.Community.of(backend).kept(member.id).uploads.add(up);
        }
    }

    /** Each of 港口第1册 to 港口第25册 is listed once. */
    private static void eachOfTheHarbourBooksOnce(android.support.v7.widget.RecyclerView list) {
        for (int i = 1; i <= 25; i++) {
            assertEquals("港口第" + i + "册", 1, rows(list).split("港口第" + i + "册", -1).length - 1);
        }
    }

    /** How many of the list's rows show the text. */
    static int count(ListView list, String text) {
        return rows(list).split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    /** 书荒互助区 with 25 seek posts: 20, then at the end page 2's 5, then 已显示全部 and no more asked; a pull shows page 1 again, not added. */
    @Test
    public void theSeekPostsPageOnAndRefresh() throws Exception {
        member("13800000501");
        for (int i = 1; i <= 25; i++) {
            assertTrue(new BookClubService().publishPost("求书第" + i + "号帖"));
        }
        BookClubSpecialActivity seek = Robolectric.buildActivity(BookClubSpecialActivity.class,
                BookClubSpecialActivity.createSeekIntent(RuntimeEnvironment.getApplication(), "书荒互助区")).setup().get();
        final ListView list = (ListView) seek.findViewById(R.id.act_book_club_list_view);
        assertTrue(idleUntil(() -> rows(list).contains("求书第25号帖")));
        assertFalse(rows(list).contains("求书第5号帖"));
        MainScreensTest.idle(500);
        final String first = asked(backend, "/get_book_club_posts", "pageIndex");
        scrollToEnd(list);
        assertTrue(idleUntil(() -> rows(list).contains("求书第1号帖")));
        assertEquals(first + "2,", asked(backend, "/get_book_club_posts", "pageIndex"));
        for (int i = 1; i <= 25; i++) {
            assertEquals("求书第" + i + "号帖", 1, count(list, "求书第" + i + "号帖 ”"));
        }
        endMarkedThenPulled(list, "/get_book_club_posts", first, () -> !rows(list).contains("求书第1号帖"));
        assertEquals(1, count(list, "求书第25号帖 ”"));
        MainScreensTest.idle(500);
        assertFalse(rows(list).contains("已显示全部"));
        scrollToEnd(list);
        assertTrue(idleUntil(() -> rows(list).contains("求书第1号帖")));
    }

    /** A discussion with 25 replies: 20, then page 2's 5 at the end, then no more asked; a pull shows page 1 again, and the end brings page 2 back. */
    @Test
    public void aDiscussionsRepliesPageOnAndRefresh() throws Exception {
        member("13800000502");
        assertTrue(new UserService().createDiscuss("100301", "师父到底在哪里呢"));
        String id = String.valueOf(server.Community.of(backend).posts.get(0).id);
        for (int i = 1; i <= 25; i++) {
            assertTrue(new UserService().createDiscussReply(id, null, "回复第" + i + "条"));
        }
        DiscussDetailActivity detail = BookEndJobsScreensTest.discussionFromTheReader("师父到底在哪里呢");
        final ListView list = (ListView) detail.findViewById(R.id.act_bcsd_list);
        assertTrue(idleUntil(() -> rows(list).contains("回复第20条")));
        assertFalse(rows(list).contains("回复第21条"));
        MainScreensTest.idle(500);
        final String first = asked(backend, "/get_book_club_discuss", "pageIndex");
        scrollToEnd(list);
        assertTrue(idleUntil(() -> rows(list).contains("回复第25条")));
        for (int i = 1; i <= 25; i++) {
            assertEquals("回复第" + i + "条", 1, count(list, "回复第" + i + "条|"));
        }
        endMarkedThenPulled(list, "/get_book_club_discuss", first, () -> !rows(list).contains("回复第25条"));
        MainScreensTest.idle(500);
        assertFalse(rows(list).contains("已显示全部"));
        scrollToEnd(list);
        assertTrue(idleUntil(() -> rows(list).contains("回复第25条")));
    }

    /** 书单 with 27 lists: 20, then page 2's 7 when the list is pushed to its end, then 没有更多了～ and no more asked; a pull asks page 1 again and shows it alone. */
    @Test
    public void theBookListsPageOnAndRefresh() throws Exception {
        for (int i = 1; i <= 25; i++) {
            com.google.gson.JsonObject l = server.Community.of(backend).lists.get(0).deepCopy();
            l.addProperty("seriesID", "n" + i);
            l.addProperty("seriesName", "书单第" + i + "号");
            l.addProperty("createDate", String.format("2026-12-%02d 10:00:00", i));
            server.Community.of(backend).lists.add(l);
        }
        SpecialBookListActivity lists = Robolectric.buildActivity(SpecialBookListActivity.class,
                SpecialBookListActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        final android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) lists.findViewById(R.id.act_classify_recycler_view);
        assertTrue(idleUntil(() -> rows(list).contains("书单第25号")));
        assertFalse(rows(list).contains("书单第5号"));
        MainScreensTest.idle(500);
        final String first = asked(backend, "/query_book_count", "pageSize");
        list.scrollBy(0, 100000);
        assertTrue(idleUntil(() -> rows(list).contains("书单第1号|")));
        assertEquals(first + "2,", asked(backend, "/query_book_count", "pageSize"));
        for (int i = 1; i <= 25; i++) {
            assertEquals("书单第" + i + "号", 1, rows(list).split("书单第" + i + "号\\|", -1).length - 1);
        }
        assertEquals(1, rows(list).split("夜读经典", -1).length - 1);
        MainScreensTest.idle(500);
        list.scrollBy(0, 100000);
        MainScreensTest.idle(500);
        assertEquals("没有更多了～", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(first + "2,", asked(backend, "/query_book_count", "pageSize"));
        list.scrollBy(0, -100000);
        MainScreensTest.idle(500);
        pullFrameDown(lists.findViewById(R.id.act_classify_refresh_layout));
        assertTrue(asked(backend, "/query_book_count", "pageSize"), idleUntil(() -> asked(backend, "/query_book_count", "pageSize").equals(first + "2,1,") && !rows(list).contains("书单第1号|")));
        assertEquals(1, rows(list).split("书单第25号", -1).length - 1);
    }

    /** 我的金豆 of a member with 25 bean records: 20, then page 2's 5 at the end and 没有更多了 with no more asked; a pull asks page 1 again and shows it alone. */
    @Test
    public void theGoldBeanRecordsPageOnAndRefresh() throws Exception {
        server.User me = loggedInMember(0);
        for (int i = 1; i <= 25; i++) {
            java.util.Map<String, Object> r = new java.util.HashMap<String, Object>();
            r.put("createDate", String.format("2026-12-%02d 10:00:00", i));
            r.put("num", 100 + i);
            r.put("name", "签到（金豆）");
            r.put("type", 0);
            me.records.add(r);
        }
        MyGoldBeansActivity beans = Robolectric.buildActivity(MyGoldBeansActivity.class).setup().get();
        final android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView)
                ((in.srain.cube.views.ptr.PtrFrameLayout) beans.findViewById(R.id.act_my_gold_beans_ptr)).getContentView();
        assertTrue(idleUntil(() -> rows(list).contains("+125")));
        assertFalse(rows(list).contains("+105"));
        MainScreensTest.idle(500);
        final String first = asked(backend, "/get_balance_post", "PageIndex");
        list.scrollBy(0, 100000);
        assertTrue(idleUntil(() -> rows(list).contains("+101") && rows(list).contains("没有更多了")));
        for (int i = 101; i <= 125; i++) {
            assertEquals("+" + i, 1, rows(list).split("\\+" + i, -1).length - 1);
        }
        noMoreAskedThenPulled(list, beans.findViewById(R.id.act_my_gold_beans_ptr), "/get_balance_post", "PageIndex", first,
                () -> !rows(list).contains("+101"));
        assertEquals(1, rows(list).split("\\+125", -1).length - 1);
    }

    /** My private library with 25 uploaded books: 20, then page 2's 5 at the end with no more asked after; a pull asks page 1 again and shows it alone. */
    @Test
    public void thePrivateLibraryPagesOnAndRefreshes() throws Exception {
        server.User me = loggedInMember(0);
        harbourUploads(me, "u8");
        PrivateLibraryActivity library = Robolectric.buildActivity(PrivateLibraryActivity.class,
                PrivateLibraryActivity.newIntent(RuntimeEnvironment.getApplication(), me.id, 0)).setup().get();
        final in.srain.cube.views.ptr.PtrFrameLayout frame = (in.srain.cube.views.ptr.PtrFrameLayout) library.findViewById(R.id.act_private_library_frame_layout);
        final android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) frame.getContentView();
        assertTrue(idleUntil(() -> rows(list).contains("港口第25册")));
        assertFalse(rows(list).contains("港口第5册"));
        MainScreensTest.idle(500);
        final String first = asked(backend, "/get_user_home_page_extend", "PageIndex");
        list.scrollBy(0, 100000);
        assertTrue(idleUntil(() -> rows(list).contains("港口第1册")));
        eachOfTheHarbourBooksOnce(list);
        noMoreAskedThenPulled(list, frame, "/get_user_home_page_extend", "PageIndex", first, () -> !rows(list).contains("港口第1册"));
        assertEquals(1, rows(list).split("港口第25册", -1).length - 1);
    }

    /** 签到's cards, one page (the feed's end): a pull asks page 1 again and shows the cards once. */
    @Test
    public void theSignInCardsRefreshOnAPull() throws Exception {
        loggedInMember(0);
        SignDetailActivity sign = signScreen();
        final in.srain.cube.views.ptr.PtrFrameLayout frame = (in.srain.cube.views.ptr.PtrFrameLayout) sign.findViewById(R.id.act_sign_detail_ptr);
        final android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) frame.getContentView();
        assertTrue(idleUntil(() -> rows(list).contains("邀请好友")));
        MainScreensTest.idle(500);
        final String first = asked(backend, "/get_card_feed", "page");
        pullFrameDown(frame);
        assertTrue(idleUntil(() -> asked(backend, "/get_card_feed", "page").equals(first + "1,") && rows(list).contains("更多精彩")));
        assertEquals(rows(list), 1, rows(list).split("更多精彩", -1).length - 1);
    }

    /** 书友推荐 from a search, 25 uploads found: 20, then page 2's 5 at the end with no more asked after; a pull asks page 1 again and shows it alone. */
    @Test
    public void theBookFriendsUploadsPageOnAndRefresh() throws Exception {
        server.User owner = loggedInMember(0);
        harbourUploads(owner, "u7");
        member("13800000503");
        BookFriendRecommendListActivity friends = Robolectric.buildActivity(BookFriendRecommendListActivity.class,
                BookFriendRecommendListActivity.newIntent(RuntimeEnvironment.getApplication(), "港口")).setup().get();
        final in.srain.cube.views.ptr.PtrFrameLayout frame = (in.srain.cube.views.ptr.PtrFrameLayout) friends.findViewById(R.id.act_book_friend_list_ptr);
        final android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) frame.getContentView();
        assertTrue(idleUntil(() -> rows(list).contains("港口第")));
        MainScreensTest.idle(500);
        final String shown = rows(list);
        final String first = asked(backend, "/get_top_upload_books_list", "PageIndex");
        list.scrollBy(0, 100000);
        assertTrue(idleUntil(() -> rows(list).split("港口第", -1).length - 1 == 25));
        eachOfTheHarbourBooksOnce(list);
        noMoreAskedThenPulled(list, frame, "/get_top_upload_books_list", "PageIndex", first, () -> rows(list).equals(shown));
    }
}
