/*
 * Checks discussion and comment flows: content is created through UserService or BookClubService
 * as one member, then viewed as another member on screens built under Robolectric. Each test waits
 * with idleUntil for lists to load, taps rows, and builds the next activity from the intent the
 * previous screen started. It then checks shown texts, reply counts, like state and link targets.
 * repliedFromItsRow is package-level so other tests can reuse its open, reply and finish sequence.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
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

/** Discussions and their replies and likes, reached from the reader, a seek list and a home page, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CommentScreensTest extends ScreenServer {

    /** A new install, nobody logged in, as BookEndJobsScreensTest starts. */
    @Before
    public void newInstall() throws Exception {
        // A new BookEndJobsScreensTest instance runs its newInstall, so both classes start from
        // the same preferences.
        new BookEndJobsScreensTest().newInstall();
    }

    /** 书荒互助区's post opened from its row shows its writer's signature under the name, as the row does. */
    @Test
    public void aSeekPostsPageShowsItsWritersSignature() throws Exception {
        String writer = member("13800000408");
        // member returned this writer's id, and the profile update sets the name 星空读者 and the
        // signature 爱读科幻.
        assertTrue(new UserService().updateUserDetail(writer, "星空读者", "1", "爱读科幻", null));
        assertTrue(new BookClubService().publishPost("求一本关于星空的书"));
        member("13800000409");
        BookClubSpecialActivity seek = Robolectric.buildActivity(BookClubSpecialActivity.class,
                BookClubSpecialActivity.createSeekIntent(RuntimeEnvironment.getApplication(), "书荒互助区")).setup().get();
        final ListView list = (ListView) seek.findViewById(R.id.act_book_club_list_view);
        // The row must show name and signature as adjacent entries in the |-joined row text.
        assertTrue(idleUntil(() -> rows(list).contains("星空读者|爱读科幻|")));
        // laidOut attaches rows as children, so rowWith can find one and getPositionForView can
        // map it to an adapter position.
        laidOut(list);
        // The row shows the post text inside “ ” quotes with spaces, so it is matched in that
        // form.
        View row = rowWith(list, "“ 求一本关于星空的书 ”");
        list.performItemClick(row, list.getPositionForView(row), 0);
        final DiscussDetailActivity detail = Robolectric.buildActivity(DiscussDetailActivity.class,
                shadowOf(seek).getNextStartedActivity()).setup().get();
        final View face = detail.getWindow().getDecorView();
        assertTrue(idleUntil(() -> shownTexts(face).contains("求一本关于星空的书")));
        // before requires the name to come ahead of the signature in layout order; laidOutTexts is
        // the failure message.
        assertTrue(laidOutTexts(face), before(face, "星空读者|", "爱读科幻|"));
    }

    /** A reply written on a discussion opened from the reader's 评论 list counts on its row there once the page is left. */
    @Test
    public void aReplyOnAChaptersDiscussionCountsOnItsRowInTheList() throws Exception {
        member("13800000401");
        assertTrue(new UserService().createDiscuss("100301", "师父到底在哪里呢"));
        member("13800000402");
        BookReadChapterDiscussActivity discussions = BookEndJobsScreensTest.discussionsFromTheReader();
        final ListView list = (ListView) discussions.findViewById(R.id.act_book_read_chapter_discuss_list);
        // A fresh discussion shows 点赞 0 and 评论 0.
        assertTrue(idleUntil(() -> rows(list).contains("师父到底在哪里呢|0分钟前|点赞 0|评论 0|")));
        repliedFromItsRow(discussions, list, "师父到底在哪里呢", "师父到底在哪里呢", "在山里");
        // After one reply and the page left, the same row must read 评论 1.
        assertTrue(rows(list), idleUntil(() -> rows(list).contains("师父到底在哪里呢|0分钟前|点赞 0|评论 1|")));
    }

    /**
     * The list's row showing the text opened by a tap (the discussion page that the screen starts),
     * once that page shows its text, the words written there as a reply and sent, and the page left.
     */
    static void repliedFromItsRow(android.app.Activity screen, ListView list, String row, final String shown, final String words) throws Exception {
        // Lays out the list first, so the row holding the given text is an attached child whose
        // position can be looked up.
        laidOut(list);
        View tapped = rowWith(list, row);
        list.performItemClick(tapped, list.getPositionForView(tapped), 0);
        final DiscussDetailActivity detail = Robolectric.buildActivity(DiscussDetailActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        final ListView replies = (ListView) detail.findViewById(R.id.act_bcsd_list);
        // The reply box is used only once the discussion's own text shows in the replies list.
        assertTrue(idleUntil(() -> shownTexts(replies).contains(shown)));
        EditText reply = (EditText) detail.findViewById(R.id.act_bcsd_bottom_layout_replay_edit);
        // The edit box is given the activity's current focus, as a tap on it would do, before the
        // words are typed.
        shadowOf(detail).setCurrentFocus(reply);
        reply.setText(words);
        detail.findViewById(R.id.act_bcsd_bottom_layout_send_reply).performClick();
        assertTrue(idleUntil(() -> rows(replies).contains(words)));
        // Finishing the detail page returns to the list screen, where the caller checks the
        // updated row.
        detail.finish();
    }

    /** A discussion liked once opens again with its like spent: the heart can't be tapped twice. */
    @Test
    public void aLikedDiscussionOpensAgainWithItsLikeSpent() throws Exception {
        member("13800000406");
        assertTrue(new UserService().createDiscuss("100301", "师父到底在哪里呢"));
        member("13800000407");
        final DiscussDetailActivity detail = BookEndJobsScreensTest.discussionFromTheReader("师父到底在哪里呢");
        assertTrue(detail.findViewById(R.id.act_bcsd_bottom_layout_like).isEnabled());
        detail.findViewById(R.id.act_bcsd_bottom_layout_like).performClick();
        // One like makes the page show 等1人觉得赞.
        assertTrue(idleUntil(() -> shownTexts(detail.getWindow().getDecorView()).contains("等1人觉得赞")));
        DiscussDetailActivity again = BookEndJobsScreensTest.discussionFromTheReader("师父到底在哪里呢");
        // Opened again, the like control is disabled and the count reads 1.
        assertFalse(again.findViewById(R.id.act_bcsd_bottom_layout_like).isEnabled());
        assertTrue(shownTexts(again.getWindow().getDecorView()).contains("点赞|1|"));
    }

    /** A home page lists three of its member's discussions; 查看全部 lists all four, and one opens its discussion under its chapter's name. */
    @Test
    public void aHomePagesSeeAllListsEveryDiscussionWhichOpensUnderItsChapter() throws Exception {
        String writer = member("13800000404");
        for (String text : new String[]{"第一条讨论内容", "第二条讨论内容", "第三条讨论内容", "第四条讨论内容"}) {
            assertTrue(new UserService().createDiscuss("100301", text));
        }
        member("13800000405");
        PersonHomePageActivityNew page = Robolectric.buildActivity(PersonHomePageActivityNew.class,
                PersonHomePageActivityNew.newIntent(RuntimeEnvironment.getApplication(), writer)).setup().get();
        final ListView list = (ListView) page.findViewById(R.id.person_hp_rv_new);
        assertTrue(idleUntil(() -> rows(list).contains("查看全部")));
        // The home page shows three discussions, so the first one posted is missing from it.
        assertFalse(rows(list).contains("第一条讨论内容"));
        // The last adapter position holds 查看全部; a null view is enough, because the click is
        // handled by position.
        list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
        PersonHomePageCommentListActivity all = Robolectric.buildActivity(PersonHomePageCommentListActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        final ListView comments = (ListView) all.findViewById(R.id.act_ph_comment_list);
        assertTrue(idleUntil(() -> rows(comments).contains("“第一条讨论内容”|《青山剑客》 第一回 下山|")));
        // Exactly four discussion rows sit between the header and the footer rows.
        assertEquals(4 + comments.getHeaderViewsCount(), comments.getAdapter().getCount() - comments.getFooterViewsCount());
        // headers + 3 is the fourth data row, with one header that is position 4; it holds the
        // first discussion, so this list shows the oldest post last.
        comments.performItemClick(null, comments.getHeaderViewsCount() + 3, 0);
        final DiscussDetailActivity detail = Robolectric.buildActivity(DiscussDetailActivity.class,
                shadowOf(all).getNextStartedActivity()).setup().get();
        View face = detail.getWindow().getDecorView();
        assertTrue(idleUntil(() -> shownTexts(face).contains("第一条讨论内容")));
        // The detail page's laid-out text begins with the chapter name, 第一回 下山.
        assertTrue(laidOutTexts(face), laidOutTexts(face).startsWith("第一回 下山|"));
    }

    /** A book comment in a home page's full list opens its community page over https. */
    @Test
    public void aBookCommentInAHomePagesSeeAllOpensItsCommunityPageOverHttps() throws Exception {
        String writer = member("13800000406");
        for (String text : new String[]{"一评", "二评", "三评", "四评"}) {
            // postComment's returned id is not needed; the four comments only fill the member's
            // list.
            new BookClubService().postComment("100301", null, text, 0);
        }
        PersonHomePageActivityNew page = Robolectric.buildActivity(PersonHomePageActivityNew.class,
                PersonHomePageActivityNew.newIntent(RuntimeEnvironment.getApplication(), writer)).setup().get();
        final ListView list = (ListView) page.findViewById(R.id.person_hp_rv_new);
        assertTrue(idleUntil(() -> rows(list).contains("查看全部")));
        list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
        PersonHomePageCommentListActivity all = Robolectric.buildActivity(PersonHomePageCommentListActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        final ListView comments = (ListView) all.findViewById(R.id.act_ph_comment_list);
        // More than headers + 3 data rows means all four comments have loaded.
        assertTrue(idleUntil(() -> comments.getAdapter().getCount() - comments.getFooterViewsCount() > comments.getHeaderViewsCount() + 3));
        comments.performItemClick(null, comments.getHeaderViewsCount(), 0);
        String url = shadowOf(all).getNextStartedActivity().getStringExtra("url");
        // The comment row starts a page whose url extra must be https and contain the community
        // detail path.
        assertTrue(url, url.startsWith("https://") && url.contains("/client/community/detail/postId/"));
    }
}
