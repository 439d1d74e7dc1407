package com.pelverix.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import app.api.UserService;

import com.pelverix.R;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A book's end, its chapters' discussions and its share, reached from the reader as a user reaches them, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BookEndJobsScreensTest extends ScreenServer {

    /** A new install, with no chapters or reading places kept by an earlier test; nobody logged in. */
    @Before
    public void newInstall() throws Exception {
        new MainScreensTest().newInstall();
        noBooksKept();
        ReadRecordDao.getReadRecordDao().deleteReadRecord("1003");
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
    }

    /** 青山剑客 in the reader, its menu's 评论: the discussions of the chapter on the page. */
    static BookReadChapterDiscussActivity discussionsFromTheReader() throws Exception {
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1003")).setup().get();
        MainScreensTest.idle(3000);
        assertTrue(ReaderScreensTest.opened(reader, ""));
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_comments).performClick();
        return Robolectric.buildActivity(BookReadChapterDiscussActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
    }

    /** The discussion with this text, opened from the reader's 评论 list, once it shows its text. */
    static DiscussDetailActivity discussionFromTheReader(String text) throws Exception {
        BookReadChapterDiscussActivity discussions = discussionsFromTheReader();
        final ListView list = (ListView) discussions.findViewById(R.id.act_book_read_chapter_discuss_list);
        assertTrue(idleUntil(() -> rows(list).contains(text)));
        laidOut(list);
        View row = rowWith(list, text);
        list.performItemClick(row, list.getPositionForView(row), 0);
        final DiscussDetailActivity detail = Robolectric.buildActivity(DiscussDetailActivity.class,
                shadowOf(discussions).getNextStartedActivity()).setup().get();
        assertTrue(idleUntil(() -> shownTexts(detail.getWindow().getDecorView()).contains(text)));
        return detail;
    }

    /** A chapter's discussion opened from its list: its writer above it, then its likers, and 暂无回复 last, where replies would start. */
    @Test
    public void aDiscussionOpenedFromTheReaderShowsItsWriterAboveItAndNoRepliesLast() throws Exception {
        member("13800000301");
        assertTrue(new UserService().createDiscuss("100301", "师父到底在哪里呢"));
        String writer = AppPreferences.getUserInfo().getNickName();
        member("13800000302");
        final DiscussDetailActivity detail = discussionFromTheReader("师父到底在哪里呢");
        final View face = detail.getWindow().getDecorView();
        detail.findViewById(R.id.act_bcsd_bottom_layout_like).performClick();
        assertTrue(idleUntil(() -> shownTexts(face).contains("等1人觉得赞")));
        assertTrue(laidOutTexts(face), before(face, writer + "|", "“ 师父到底在哪里呢 ”"));
        assertTrue(laidOutTexts(face), before(face, "等1人觉得赞", "暂无回复"));
    }
}
