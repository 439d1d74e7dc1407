/*
 * Tests comments, seek posts, book lists, rewards, home pages, friends and chat end to end under
 * Robolectric, against the backend that ScreenServer holds. Each test writes members and data
 * through the app's service classes. It then builds an activity from its intent factory or from
 * the intent the previous screen started, and waits with idleUntil until the loaded text shows.
 * After clicking or typing, it checks a toast, the next screen, and the records that
 * Community.of(backend) keeps. Helpers fill a new book list through its search screen, count its
 * book rows, drag a finger across a view, and find a view by type and text.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.api.BookClubService;
import app.api.UserService;

import com.google.gson.JsonObject;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMTextMessageBody;
import com.pelverix.R;
import com.pelverix.ah3.WrapRecyclerView;
import com.pelverix.im.ChatActivity;
import com.pelverix.model.BookSummary2;
import com.pelverix.model.ReadProgress;
import com.pelverix.util.AppPreferences;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.Community;

/** Comments, book lists, friends and home pages, each from its screen, on the server's data. */
@RunWith(RobolectricTestRunner.class)
public class CommunityScreensTest extends ScreenServer {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Nobody logged in; the authenticator that the manifest declares, registered as at install. */
    @Before
    public void loggedOut() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
    }

    /**
     * Polls through idleUntil until the latest toast has exactly this text. String.valueOf turns
     * "no toast yet" (null) into the text "null", so equals never throws.
     */
    private static boolean toastShown(final String text) throws Exception {
        return idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(String.valueOf(ShadowToast.getTextOfLatestToast()));
            }
        });
    }

    /** 星河旅人's comments. */
    private BookClubSpecialActivity commentsOf1001() {
        // Only the id and title are set; the comments screen lists what the server holds for book
        // 1001.
        BookSummary2 book = new BookSummary2();
        book.setBookId("1001");
        book.setBookTitle("星河旅人");
        return Robolectric.buildActivity(BookClubSpecialActivity.class,
                BookClubSpecialActivity.createCommentIntent(ctx, book, false)).setup().get();
    }

    @Test
    public void aCommentPostedFromABooksCommentsReachesTheServer() throws Exception {
        String me = member("13800000001");
        BookClubSpecialActivity comments = commentsOf1001();
        final View screen = comments.getWindow().getDecorView();
        assertTrue(idleUntil(() -> laidOutTexts(screen).contains("该书暂无评论")));
        // The bottom bar starts CommentsAddActivity, and the intent it recorded is used to build
        // that screen.
        comments.findViewById(R.id.act_book_club_special_bottom_layout).performClick();
        CommentsAddActivity add = Robolectric.buildActivity(CommentsAddActivity.class,
                shadowOf(comments).getNextStartedActivity()).setup().get();
        EditText content = (EditText) add.findViewById(R.id.act_comments_add_et_content);
        content.setText("好看");
        add.findViewById(R.id.act_comments_add_send_commit).performClick();
        // The short text is refused on the phone. The single stored post checked at the end shows
        // it never reached the server.
        assertTrue(toastShown("点评字数太少，请再多写点吧！"));

        content.setText("航标那一章写得真好");
        add.findViewById(R.id.act_comments_add_send_commit).performClick();
        assertTrue(toastShown("评论成功."));
        // A successful send finishes the add screen, which returns to the comments screen opened
        // above.
        assertTrue(add.isFinishing());
        // the book's comments, reloaded, show it in place of their empty panel
        assertTrue(laidOutTexts(screen), idleUntil(() -> laidOutTexts(screen).contains("航标那一章写得真好")
                && !laidOutTexts(screen).contains("该书暂无评论")));
        Community.Post post = Community.of(backend).posts.get(0);
        assertEquals(1, Community.of(backend).posts.size());
        assertEquals(me, post.userId);
        assertEquals("1001", post.bookId);
        assertEquals("航标那一章写得真好", post.content);
    }

    @Test
    public void aBookNamedInABooksCommentIsSearchedFromItsMark() throws Exception {
        member("13800000012");
        new BookClubService().postComment("1001", null, "喜欢的话也可以看看《海边的书店》", 8);
        BookClubSpecialActivity comments = commentsOf1001();
        final View screen = comments.getWindow().getDecorView();
        assertTrue(idleUntil(() -> laidOutTexts(screen).contains("《海边的书店》")));
        // the mark's span answers a tap on it
        TextView comment = (TextView) withText(screen, "“ 喜欢的话也可以看看《海边的书店》 ”");
        Spanned marked = (Spanned) comment.getText();
        // Calling onClick on the first ClickableSpan over the whole text acts like a tap on the
        // marked title, and it starts BookListActivity.
        marked.getSpans(0, marked.length(), ClickableSpan.class)[0].onClick(comment);
        final BookListActivity found = Robolectric.buildActivity(BookListActivity.class,
                shadowOf(comments).getNextStartedActivity()).setup().get();
        // The texts are joined with "|" in screen order, so the title followed by its author shows
        // they are on one result row.
        assertTrue(idleUntil(() -> laidOutTexts(found.getWindow().getDecorView()).contains("海边的书店|宋知|")));
    }

    @Test
    public void aReplyOnASeekPostCountsOnItsRowInTheSeekList() throws Exception {
        member("13800000008");
        assertTrue(new BookClubService().publishPost("求一本关于星空的书"));
        member("13800000009");
        BookClubSpecialActivity seek = Robolectric.buildActivity(BookClubSpecialActivity.class,
                BookClubSpecialActivity.createSeekIntent(ctx, "书荒互助区")).setup().get();
        // A null text makes find return the first ListView of any text inside the pager, which is
        // the seek list.
        final ListView rows = find(seek.findViewById(R.id.act_book_club_special_viewPager), ListView.class, null);
        assertTrue(idleUntil(() -> rows(rows).contains("评论 0")));
        // Position getHeaderViewsCount() is the first data row: with one header it is position 1.
        // The null view is accepted by performItemClick.
        rows.performItemClick(null, rows.getHeaderViewsCount(), 0);
        DiscussDetailActivity detail = Robolectric.buildActivity(DiscussDetailActivity.class,
                shadowOf(seek).getNextStartedActivity()).setup().get();
        assertTrue(idleUntil(() -> shownTexts(detail.getWindow().getDecorView()).contains("求一本关于星空的书")));
        // The comment button opens the reply box, and the box is given the activity's focus as a
        // tap on it would.
        detail.findViewById(R.id.act_bcsd_bottom_layout_comment).performClick();
        EditText reply = (EditText) detail.findViewById(R.id.act_bcsd_bottom_layout_replay_edit);
        shadowOf(detail).setCurrentFocus(reply);
        reply.setText("试试星河旅人");
        detail.findViewById(R.id.act_bcsd_bottom_layout_send_reply).performClick();
        assertTrue(toastShown("回复成功"));
        // the list behind the page counts the reply on the post's row
        assertTrue(rows(rows), idleUntil(() -> rows(rows).contains("评论 1")));
    }

    /** Opens the search from the new list and ticks, one by one, the books that each keyword finds (searched with the keyboard's key). */
    private SpecialBookNewActivity newListWithBooksOf(String... keywords) throws Exception {
        final SpecialBookNewActivity list = Robolectric.buildActivity(SpecialBookNewActivity.class,
                SpecialBookNewActivity.createIntent(ctx)).setup().get();
        list.findViewById(R.id.act_special_book_new_add_btn).performClick();
        // The requesting intent is kept so that its result can be delivered to the list at the
        // end.
        Intent asked = shadowOf(list).getNextStartedActivityForResult().intent;
        // A device hands the selection over as a copy.
        Parcel p = Parcel.obtain();
        asked.writeToParcel(p, 0);
        // The parcel is rewound to its start before reading; otherwise createFromParcel would read
        // from where writing stopped.
        p.setDataPosition(0);
        SpecialBookSearchActivity search = Robolectric.buildActivity(SpecialBookSearchActivity.class,
                Intent.CREATOR.createFromParcel(p)).setup().get();
        // The parcel is recycled only once the new intent has been made from it.
        p.recycle();
        final ListView results = (ListView) search.findViewById(R.id.act_special_book_search_result_list);
        for (final String keyword : keywords) {
            typeAndPressTheKeyboardsKey((EditText) search.findViewById(R.id.act_special_book_search_lenovo_edit), keyword);
            // The results count as ready once the adapter is set, has over two rows, and shows the
            // keyword in row 1.
            assertTrue(idleUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return results.getAdapter() != null && results.getAdapter().getCount() > 2
                            && shownTexts(results.getAdapter().getView(1, null, results)).contains(keyword);
                }
            }));
            ListAdapter rows = results.getAdapter();
            // Each row is built fresh with getView, and rows that do not show the keyword are
            // skipped.
            for (int i = 0; i < rows.getCount(); i++) {
                View row = rows.getView(i, null, results);
                if (!shownTexts(row).contains(keyword)) {
                    continue;
                }
                // Each tick must add exactly one book row to the list screen before the next one.
                // With two books found, the list goes from 0 to 1 to 2.
                final int before = bookRows(list);
                row.findViewById(R.id.item_special_search_lenovo_book_add).performClick();
                assertTrue(idleUntil(new Callable<Boolean>() {
                    public Boolean call() {
                        return bookRows(list) == before + 1;
                    }
                }));
            }
        }
        // The search is finished and the list then gets RESULT_OK on the kept intent with no data.
        // This is the way back a device takes, so the list's onActivityResult runs.
        search.finish();
        shadowOf(list).receiveResult(asked, Activity.RESULT_OK, null);
        return list;
    }

    /**
     * Row 0 of the list's adapter is the intro EditText, so the intro is typed into it, while the
     * name goes into its own field.
     */
    private static void describe(SpecialBookNewActivity list, String name, String intro) {
        ((EditText) list.findViewById(R.id.act_special_book_new_edit_name)).setText(name);
        ListView rows = (ListView) list.findViewById(R.id.act_special_book_new_swipe_list);
        ((EditText) rows.getAdapter().getView(0, null, rows)).setText(intro);
    }

    private static int bookRows(SpecialBookNewActivity list) {
        ListView rows = (ListView) list.findViewById(R.id.act_special_book_new_swipe_list);
        // Book rows are the adapter's count less its headers and footers. With one header, one
        // footer and two books, 4 - 1 - 1 gives 2.
        return rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount();
    }

    @Test
    public void booksTickedInTheSearchReachTheNewListWhichNeedsThree() throws Exception {
        member("13800000002");
        // The single keyword finds two books, one short of the minimum that the submit checks.
        SpecialBookNewActivity list = newListWithBooksOf("星");
        assertEquals(2, bookRows(list));
        String shown = shownTexts(list.findViewById(R.id.act_special_book_new_swipe_list));
        assertTrue(shown, shown.contains("星河旅人") && shown.contains("星辰之下"));

        describe(list, "看星星", "关于星空的故事");
        // The number of stored lists is read before the submit, so an unchanged number after the
        // toast shows nothing was sent.
        int lists = Community.of(backend).lists.size();
        list.findViewById(R.id.act_special_book_new_submit).performClick();
        assertTrue(toastShown("至少添加3本书籍！"));
        assertEquals(lists, Community.of(backend).lists.size());
    }

    @Test
    public void aPublishedListIsBrowsedBesideOthersWhichOpenWithTheirBooks() throws Exception {
        String me = member("13800000007");
        // Two books for the first keyword and one for the second make three, which meets the
        // minimum.
        SpecialBookNewActivity list = newListWithBooksOf("星", "海");
        describe(list, "星与海", "关于星空和大海的故事");
        list.findViewById(R.id.act_special_book_new_submit).performClick();
        assertTrue(toastShown("书单发布成功，审核中，请稍后查看！"));
        assertTrue(list.isFinishing());

        final SpecialBookListActivity browse = Robolectric.buildActivity(SpecialBookListActivity.class,
                SpecialBookListActivity.createIntent(ctx)).setup().get();
        final WrapRecyclerView lists = (WrapRecyclerView) browse.findViewById(R.id.act_classify_recycler_view);
        assertTrue(idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shownTexts(lists).contains("星与海");
            }
        }));
        // The newest list is the last one stored, and it must keep the name, the creator and all
        // three books.
        JsonObject kept = Community.of(backend).lists.get(Community.of(backend).lists.size() - 1);
        assertEquals("星与海", kept.get("seriesName").getAsString());
        assertEquals(me, kept.get("createUserID").getAsString());
        assertEquals(3, kept.getAsJsonArray("books").size());

        // The recycler is laid out 1080 by 3000 by hand so that its children exist; before a
        // layout getChildCount() can be 0.
        lists.layout(0, 0, 1080, 3000);
        View item = null;
        // The loop keeps the last child that shows the sought text.
        for (int i = 0; i < lists.getChildCount(); i++) {
            if (shownTexts(lists.getChildAt(i)).contains("一口气读完")) {
                item = lists.getChildAt(i);
            }
        }
        // nobody has collected it yet: no popularity shows
        assertFalse(shownTexts(item), shownTexts(item).contains("人气"));
        item.performClick();
        final SpecialBookDetailsActivity page = Robolectric.buildActivity(SpecialBookDetailsActivity.class,
                shadowOf(browse).getNextStartedActivity()).setup().get();
        final ListView books = (ListView) page.findViewById(R.id.act_special_book_detail_list);
        assertTrue(idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The page is ready when its three books are the only rows besides headers and
                // footers.
                return books.getAdapter().getCount() - books.getHeaderViewsCount() - books.getFooterViewsCount() == 3;
            }
        }));
        assertTrue(shownTexts(page.getWindow().getDecorView()).contains("放不下的故事"));
        // its header counts the readers who collected it: none, then this one
        TextView collected = (TextView) page.findViewById(R.id.layout_special_book_list_details_header_collect_count_tv);
        assertEquals("0", collected.getText().toString());
        page.findViewById(R.id.act_special_book_detail_bottom_collect).performClick();
        assertTrue(toastShown("收藏成功"));
        // A new page for list s2 loads the count again from the server, so "1" shows that the
        // collect was stored, not just drawn.
        final SpecialBookDetailsActivity again = Robolectric.buildActivity(SpecialBookDetailsActivity.class,
                SpecialBookDetailsActivity.createIntent(ctx, "s2")).setup().get();
        final TextView count = (TextView) again.findViewById(R.id.layout_special_book_list_details_header_collect_count_tv);
        assertTrue(count.getText().toString(), idleUntil(() -> shownTexts(again.getWindow().getDecorView()).contains("放不下的故事")));
        assertEquals("1", count.getText().toString());
    }

    @Test
    public void aBookListsShareButtonOpensTheSharePanel() throws Exception {
        // Runs with nobody logged in; the share panel still opens.
        final SpecialBookDetailsActivity page = Robolectric.buildActivity(SpecialBookDetailsActivity.class,
                SpecialBookDetailsActivity.createIntent(ctx, "s1")).setup().get();
        assertTrue(idleUntil(() -> laidOutTexts(page.getWindow().getDecorView()).contains("睡前读几页的老书")));
        ((ViewGroup) page.findViewById(R.id.action_bar_right_linear_layout)).getChildAt(0).performClick();
        // The latest dialog is the share panel, and its texts start with its title and then its
        // first target.
        assertTrue(laidOutTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("分享到|微信|"));
    }

    @Test
    public void aListRewardedFromItsPageCountsItsRewarderWhenListsAreOrderedByRewards() throws Exception {
        // The member starts with 100 coins, which the reward screen shows as its balance.
        loggedInMember(100);
        final SpecialBookDetailsActivity page = Robolectric.buildActivity(SpecialBookDetailsActivity.class,
                SpecialBookDetailsActivity.createIntent(ctx, "s2")).setup().get();
        assertTrue(idleUntil(() -> laidOutTexts(page.getWindow().getDecorView()).contains("我要打赏")));
        withText(page.getWindow().getDecorView(), "我要打赏").performClick();
        final SpecialBookGrantedListActivity grants = Robolectric.buildActivity(SpecialBookGrantedListActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        assertTrue(idleUntil(() -> shownTexts(grants.findViewById(R.id.layout_special_for_dialog_balance)).contains("100 金币")));
        ((EditText) grants.findViewById(R.id.layout_special_for_dialog_editNum)).setText("20");
        // The reward of 20 is sent by the view with this id, and the toast confirms that it was
        // sent.
        grants.findViewById(R.id.layout_special_for_dialog_cancel).performClick();
        assertTrue(toastShown("打赏成功"));

        final SpecialBookListActivity browse = Robolectric.buildActivity(SpecialBookListActivity.class,
                SpecialBookListActivity.createIntent(ctx)).setup().get();
        final View lists = browse.getWindow().getDecorView();
        assertTrue(idleUntil(() -> laidOutTexts(lists).contains("一口气读完")));
        // Tapping the sort tab reorders the lists; the row must then show the list's name and
        // book, followed by its one rewarder.
        withText(lists, "按打赏").performClick();
        assertTrue(laidOutTexts(lists), idleUntil(() -> laidOutTexts(lists).contains("一口气读完|放不下的故事|故事|1人打赏|")));
    }

    @Test
    public void aUsersHomePageShowsTheBooksTheyReadOnlyInTheRowsTheyFill() throws Exception {
        String reader = member("13800000003");
        // The reader's progress is synced for two books, and a second member then opens the
        // reader's page.
        assertTrue(new UserService().syncCloudBooks(Arrays.asList(
                new ReadProgress("1001", 2, 0.5f, 0.6f, "2026-12-14 20:00:00"),
                new ReadProgress("1007", 1, 0.1f, 0.2f, "2026-12-15 08:00:00"))));
        member("13800000004");
        final PersonHomePageActivityNew page = Robolectric.buildActivity(PersonHomePageActivityNew.class,
                PersonHomePageActivityNew.newIntent(ctx, reader)).setup().get();
        final View books = page.findViewById(R.id.head_ph_bk_comment_parent_layout);
        assertTrue(idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shownTexts(books).contains("海边的书店");
            }
        }));
        // Comparing the whole text shows that exactly these two titles are shown in this order,
        // with nothing in the unfilled rows.
        assertEquals("海边的书店|星河旅人|", shownTexts(books));
        assertEquals("2", ((TextView) page.findViewById(R.id.head_ph_new_read_book_num)).getText().toString());
        assertEquals("最近阅读", ((TextView) page.findViewById(R.id.head_ph_bk_title_tv)).getText().toString());
    }

    @Test
    public void aUsersHomePageNamesTheirRepliesAndDiscussionsAndOpensThePostsTheyAnswer() throws Exception {
        member("13800000010");
        BookClubService club = new BookClubService();
        String comment = club.postComment("1001", null, "航标那一章写得真好", 5);
        assertTrue(club.publishPost("求一本关于大海的书"));
        String replier = member("13800000011");
        assertTrue(club.postCommentReply(comment, null, "同意，很感人"));
        // The seek post is the second one stored, after the comment made above.
        assertTrue(club.postSeekReply(String.valueOf(Community.of(backend).posts.get(1).id), null, "海边的书店"));
        assertTrue(new UserService().createDiscuss("100101", "旧货船那段真安静"));
        final PersonHomePageActivityNew page = Robolectric.buildActivity(PersonHomePageActivityNew.class,
                PersonHomePageActivityNew.newIntent(ctx, replier)).setup().get();
        final ListView list = (ListView) page.findViewById(R.id.person_hp_rv_new);
        assertTrue(idleUntil(() -> rows(list).contains("“海边的书店”")));
        assertTrue(rows(list), rows(list).contains("《星河旅人》\n") && rows(list).contains("《星河旅人》 第一章 旧货船"));
        // The loop stops at the row of the seek reply, which the earlier wait has already shown to
        // be in the list.
        int at = 0;
        while (!shownTexts(list.getAdapter().getView(at, null, list)).contains("“海边的书店”")) {
            at++;
        }
        list.performItemClick(null, at, 0);
        final DiscussDetailActivity detail = Robolectric.buildActivity(DiscussDetailActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        assertTrue(idleUntil(() -> shownTexts(detail.getWindow().getDecorView()).contains("求一本关于大海的书")));
    }

    @Test
    public void aFriendAddedFromAHomePageGetsAPrivateLetter() throws Exception {
        String friend = member("13800000005");
        String me = member("13800000006");
        final PersonHomePageActivityNew page = Robolectric.buildActivity(PersonHomePageActivityNew.class,
                PersonHomePageActivityNew.newIntent(ctx, friend)).setup().get();
        final TextView status = (TextView) page.findViewById(R.id.act_person_hp_friend_status_tv);
        assertTrue(idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // contentEquals compares the text with any CharSequence, including a styled one.
                return status.isShown() && "+ 好友".contentEquals(status.getText());
            }
        }));
        status.performClick();
        assertTrue(toastShown("请在【消息中心】查看好友申请结果"));
        final Community c = Community.of(backend);
        assertTrue(idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The check reads the kept data under the same lock as backend.data, so it does
                // not read halfway through a write.
                synchronized (backend.data) {
                    return c.kept(me).friends.contains(friend) && c.kept(friend).friends.contains(me);
                }
            }
        }));

        // Back on the friend's page later, a letter can be written.
        final PersonHomePageActivityNew again = Robolectric.buildActivity(PersonHomePageActivityNew.class,
                PersonHomePageActivityNew.newIntent(ctx, friend)).setup().get();
        // A new page for the same friend shows the letter icon once the friendship is loaded.
        final View letter = again.findViewById(R.id.act_person_hp_friend_private_msg_iv);
        assertTrue(idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return letter.isShown();
            }
        }));
        letter.performClick();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(again).getNextStartedActivity()).setup().get();
        View input = chat.findViewById(R.id.chat_view);
        EditText text = find(input, EditText.class, null);
        text.setText("周末一起读星河旅人吗");
        find(input, Button.class, "发送").performClick();
        // Idling lets the send be handled before the shown messages and the stored conversation
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownTexts(chat.findViewById(R.id.container)).contains("周末一起读星河旅人吗"));
        // The message must also be the last one in the chat library's conversation with the
        // friend; false reads that conversation without creating one.
        assertEquals("周末一起读星河旅人吗", ((EMTextMessageBody) EMClient.getInstance().chatManager()
                .getConversation(friend, EMConversation.EMConversationType.Chat, false).getLastMessage().getBody()).getMessage());
    }

    /** A finger's drag on the list from (x0, y) to (x1, y), then its lift, with the screen drawn between. */
    private static void drag(View list, float x0, float x1, float y) {
        // One down at x0, six moves each a sixth of the way, 20 ms apart, and an up at x1 after
        // 200 ms. From 1070 to 830 the moves land at 1030, 990, and so on down to 830.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int k = 1; k <= 6; k++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * k / 6, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x1, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void aBookSwipedOutOfANewListIsDeletedFromIt() throws Exception {
        member("13800000020");
        SpecialBookNewActivity list = newListWithBooksOf("星");
        // Idling lays the list out, so the rows' positions read below are real.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ListView rows = (ListView) list.findViewById(R.id.act_special_book_new_swipe_list);
        View row = withText(rows, "星河旅人");
        // The loop climbs to the list's direct child, so getTop() is measured in list coordinates.
        while (row.getParent() != rows) {
            row = (View) row.getParent();
        }
        // The drag starts 10 px inside the right edge and moves 240 px left, 30 px below the row's
        // top, to slide the row open.
        drag(rows, rows.getWidth() - 10, rows.getWidth() - 250, row.getTop() + 30);
        View delete = withText(row, "删\n除");
        assertTrue(delete.isShown());
        int[] at = new int[2];
        delete.getLocationInWindow(at);
        // A drag that starts and ends at the same point acts as a tap. It goes through the window,
        // at 20 px inside the delete button.
        drag(list.getWindow().getDecorView(), at[0] + 20, at[0] + 20, at[1] + 20);
        assertEquals(1, bookRows(list));
        // The leading "|" is the empty intro, followed by the one book left and the footer.
        assertEquals("|星辰之下|苏晴|小城里的两个年轻人，在同一片星空下重逢。|添加书籍|", shownTexts(rows));
    }

    /**
     * Searches depth-first, self before children, and returns the first view of the given type. A
     * null text matches any such view; otherwise the view's text must equal text, and the type
     * must be a TextView.
     */
    static <V extends View> V find(View v, Class<V> type, String text) {
        if (type.isInstance(v) && (text == null || text.contentEquals(((TextView) v).getText()))) {
            return type.cast(v);
        }
        // Views that are not groups end the loop at once, so a leaf that does not match returns
        // null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            V found = find(((ViewGroup) v).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
