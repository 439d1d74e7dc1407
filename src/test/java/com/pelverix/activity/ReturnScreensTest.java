package com.pelverix.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import app.api.BookClubService;

import com.pelverix.R;
import com.pelverix.fragment.BookClubMyReplayFragmentNew;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What a screen shows when the user comes back to it from a screen it started, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReturnScreensTest extends ScreenServer {

    /** A new install, nobody logged in, as BookEndJobsScreensTest starts. */
    @Before
    public void newInstall() throws Exception {
        new BookEndJobsScreensTest().newInstall();
    }

    /** A reply written on a 书荒互助区 post opened from its row counts on that row once the post is left. */
    @Test
    public void aReplyOnASeekPostCountsOnItsRowInTheList() throws Exception {
        member("13800000411");
        assertTrue(new BookClubService().publishPost("求一本海边的书"));
        member("13800000412");
        BookClubSpecialActivity seek = Robolectric.buildActivity(BookClubSpecialActivity.class,
                BookClubSpecialActivity.createSeekIntent(RuntimeEnvironment.getApplication(), "书荒互助区")).setup().get();
        final ListView list = (ListView) seek.findViewById(R.id.act_book_club_list_view);
        assertTrue(idleUntil(() -> rows(list).contains("求一本海边的书")));
        CommentScreensTest.repliedFromItsRow(seek, list, "“ 求一本海边的书 ”", "求一本海边的书", "海边的书店");
        assertTrue(rows(list), idleUntil(() -> rows(list).contains("求一本海边的书 ”|0分钟前|点赞 0|评论 1|")));
    }

    /** 我的书评's 回复的书评: a reply written on a book comment opened from its row counts on that row once the comment is left. */
    @Test
    public void aReplyOnABookCommentOfMyRepliesCountsOnItsRow() throws Exception {
        member("13800000413");
        assertTrue(new BookClubService().postComment("1001", null, "这本书写得真好看", 1) != null);
        final BookClubMyCommentActivity mine = Robolectric.buildActivity(BookClubMyCommentActivity.class,
                BookClubMyCommentActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        ((ViewPager) mine.findViewById(R.id.act_book_club_special_viewPager)).setCurrentItem(1);
        final ListView[] list = new ListView[1];
        assertTrue(idleUntil(() -> {
            for (Fragment f : mine.getSupportFragmentManager().getFragments()) {
                if (f instanceof BookClubMyReplayFragmentNew && f.getView() != null) {
                    list[0] = (ListView) f.getView().findViewById(R.id.act_book_club_create_expand_lv);
                }
            }
            return list[0] != null;
        }));
        final ListView replied = list[0];
        assertTrue(idleUntil(() -> rows(replied).contains("这本书写得真好看|好书，值得一看。|《星河旅人》|点赞 0|评论 0|")));
        CommentScreensTest.repliedFromItsRow(mine, replied, "好书，值得一看。", "这本书写得真好看", "同感");
        assertTrue(rows(replied), idleUntil(() -> rows(replied).contains("这本书写得真好看|好书，值得一看。|《星河旅人》|点赞 0|评论 1|")));
    }

    /** 我的 → 我的书单 → 收藏的书单: a list opened from its row and its 收藏 taken back there counts no 收藏 on that row once left. */
    @Test
    public void aCollectedBookListTakenBackOnItsPageLeavesItsRowsCount() throws Exception {
        member("13800000414");
        final SpecialBookDetailsActivity first = Robolectric.buildActivity(SpecialBookDetailsActivity.class,
                SpecialBookDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), "s2")).setup().get();
        collect(first, "1");
        final UserOwnBookListActivity mine = Robolectric.buildActivity(UserOwnBookListActivity.class,
                UserOwnBookListActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        final View screen = mine.getWindow().getDecorView();
        assertTrue(laidOutTexts(screen), idleUntil(() -> laidOutTexts(screen).contains("|一口气读完|放不下的故事|故事|1人收藏|")));
        StoreDetailScreensTest.tap(screen, "一口气读完");
        Intent asked = shadowOf(mine).getNextStartedActivityForResult().intent;
        SpecialBookDetailsActivity list = Robolectric.buildActivity(SpecialBookDetailsActivity.class, asked).setup().get();
        collect(list, "0");
        list.finish();
        shadowOf(mine).receiveResult(asked, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertTrue(laidOutTexts(screen), idleUntil(() -> laidOutTexts(screen).contains("|一口气读完|放不下的故事|故事|暂无发布|")));
    }

    /** The list's page, once loaded, its 收藏 tapped until the page shows the state given (the tag "1" collected, "0" not). */
    private static void collect(final SpecialBookDetailsActivity list, final String state) throws Exception {
        final View button = list.findViewById(R.id.act_special_book_detail_bottom_collect);
        assertTrue(idleUntil(() -> list.findViewById(R.id.act_special_book_detail_bottom_adding).isEnabled()));
        button.performClick();
        assertTrue(idleUntil(() -> state.equals(button.getTag())));
    }
}
