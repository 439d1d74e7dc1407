package com.pelverix.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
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
public class CommentPassScreensTest extends ScreenServer {

    /** A new install, nobody logged in, as BookEndJobsScreensTest starts. */
    @Before
    public void newInstall() throws Exception {
        new BookEndJobsScreensTest().newInstall();
    }

    /** 书荒互助区's post opened from its row shows its writer's signature under the name, as the row does. */
    @Test
    public void aSeekPostsPageShowsItsWritersSignature() throws Exception {
        String writer = member("13800000408");
        assertTrue(new UserService().updateUserDetail(writer, "星空读者", "1", "爱读科幻", null));
        assertTrue(new BookClubService().publishPost("求一本关于星空的书"));
        member("13800000409");
        BookClubSpecialActivity seek = Robolectric.buildActivity(BookClubSpecialActivity.class,
                BookClubSpecialActivity.createSeekIntent(RuntimeEnvironment.getApplication(), "书荒互助区")).setup().get();
        final ListView list = (ListView) seek.findViewById(R.id.act_book_club_list_view);
        assertTrue(idleUntil(() -> rows(list).contains("星空读者|爱读科幻|")));
        laidOut(list);
        View row = rowWith(list, "“ 求一本关于星空的书 ”");
        list.performItemClick(row, list.getPositionForView(row), 0);
        final DiscussDetailActivity detail = Robolectric.buildActivity(DiscussDetailActivity.class,
                shadowOf(seek).getNextStartedActivity()).setup().get();
        final View face = detail.getWindow().getDecorView();
        assertTrue(idleUntil(() -> shownTexts(face).contains("求一本关于星空的书")));
        assertTrue(laidOutTexts(face), before(face, "星空读者|", "爱读科幻|"));
    }
}
