/*
 * Drives the online reader with Robolectric, where no started screen opens by itself: each screen
 * the reader or a settings screen starts is built by hand from the intent it recorded, and its
 * result is passed back with receiveResult. Before each test, kept chapters and book 1001's
 * reading place are cleared, so reader() opens 1001 on its first page. The tests then check view
 * state after the chosen screen returns: row colours, listed rows, the status drawable, the page
 * animation type and the progress row under the page.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.db.ReadRecordDao;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Books in the reader, the jobs that no other test reaches: the chapter read marked in 目录, a
 * discussion written from 评论, the end page after the last page, and 更多设置's 翻页动画 and
 * 行间距 reaching the page. The server is the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineReaderScreensTest extends ScreenServer {

    /**
     * JUnit makes a fresh folder before each test and deletes it afterwards; only the line-spacing
     * test writes a book into it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A new install, with no chapters or reading places kept by an earlier test. */
    @Before
    public void newInstall() throws Exception {
        new MainScreensTest().newInstall();
        noBooksKept();
        // Without this, the reader could reopen 1001 at a place saved by an earlier test, and the
        // tap counts and chapter checks below would start from another page.
        ReadRecordDao.getReadRecordDao().deleteReadRecord("1001");
    }

    /**
     * setup() creates, starts and resumes the reader; the 3000 ms idle lets the chapter load
     * before the assertion checks that a page is open.
     */
    private static BookReadingActivityNew reader() throws Exception {
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1001")).setup().get();
        MainScreensTest.idle(3000);
        assertTrue(ReaderScreensTest.opened(reader, ""));
        return reader;
    }

    /** 第二章 opened with 下一章: 目录 shows it in the marked colour, the others in the plain one. */
    @Test
    public void theContentsMarkTheChapterBeingRead() throws Exception {
        BookReadingActivityNew reader = reader();
        reader.findViewById(R.id.layout_reader_progress_chapter_next).performClick();
        MainScreensTest.idle(3000);
        // The page must show 第二章's opening before 目录 opens, so the mark is checked against the
        // chapter actually being read.
        assertTrue(ReaderScreensTest.opened(reader, "第一座航标出现在第七天"));
        BookDirNewActivity dir = ReaderSideScreensTest.contents(reader);
        ListView list = (ListView) dir.findViewById(R.id.act_book_dir_list_lv);
        // The list fills asynchronously; once the last chapter's row is there, all three rows can
        // be checked.
        assertTrue(idleUntil(() -> shownTexts(list).contains("第三章 信号")));
        // Both colours come from the app's resources, so the check follows the palette rather than
        // fixed numbers.
        int marked = reader.getResources().getColor(R.color.col_529bff), plain = reader.getResources().getColor(R.color.col_353C46);
        String[] chapters = {"第一章 旧货船", "第二章 航标", "第三章 信号"};
        for (String chapter : chapters) {
            TextView name = (TextView) rowWith(list, chapter).findViewById(R.id.item_chapter_info_tv);
            // For 第二章 航标 the expected colour is the marked one, for 第一章 and 第三章 the plain one; the
            // chapter name is the failure message.
            assertEquals(chapter, chapter.equals("第二章 航标") ? marked : plain, name.getCurrentTextColor());
        }
    }

    /** 评论 → 发布话题 → 发表: the discussion is listed under the chapter once the editor closes. */
    @Test
    public void aDiscussionWrittenFromTheReadersCommentsIsListedUnderItsChapter() throws Exception {
        // A member is logged in before the reader opens, so the comments screens run as that
        // member.
        registerAuthenticator();
        loggedInMember(0);
        BookReadingActivityNew reader = reader();
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_comments).performClick();
        // Robolectric only records the intent 评论 started; the discussions screen is built from it
        // here.
        BookReadChapterDiscussActivity discussions = Robolectric.buildActivity(BookReadChapterDiscussActivity.class,
                shadowOf(reader).getNextStartedActivity()).setup().get();
        ListView list = (ListView) discussions.findViewById(R.id.act_book_read_chapter_discuss_list);
        // Waiting for the empty state first means the row checked at the end can only come from
        // the post made below.
        assertTrue(idleUntil(() -> rows(list).contains("暂无讨论")));
        discussions.findViewById(R.id.act_book_read_chapter_discuss_bottom).performClick();
        // Request code 1 is checked, so the result handed back below goes to the request the
        // discussions screen made.
        assertTrue(idleUntil(() -> shadowOf(discussions).peekNextStartedActivityForResult() != null
                && shadowOf(discussions).peekNextStartedActivityForResult().requestCode == 1));
        Intent started = shadowOf(discussions).getNextStartedActivityForResult().intent;
        BookReadChapterDiscussAddActivity editor = Robolectric.buildActivity(BookReadChapterDiscussAddActivity.class,
                ReaderSettingsScreensTest.copy(started)).setup().get();
        ((EditText) editor.findViewById(R.id.act_chapter_discuss_add_et_content)).setText("航标终于亮了起来");
        editor.onActionBarClick(withText(editor.getWindow().getDecorView(), "发表"));
        // Posting finishes the editor; only then are its result code and intent set, and they are
        // handed to the discussions screen on the next line.
        assertTrue(idleUntil(editor::isFinishing));
        shadowOf(discussions).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // Rows are joined with "|", so the expected row includes its section heading and the
        // author's name.
        assertTrue(rows(list), idleUntil(() -> rows(list).contains("全部话题||Reader|航标终于亮了起来|")));
    }

    /** A page turned on from 第三章's last page opens the end page of 星河旅人, a finished book. */
    @Test
    public void readingOnPastTheLastPageOpensTheEndPageOfAFinishedBook() throws Exception {
        BookReadingActivityNew reader = reader();
        ReaderScreensTest.tapNextPage(reader);
        ReaderScreensTest.tapNextPage(reader);
        // Two taps start nothing, so it is the third tap, past the last page, that starts the end
        // page.
        assertEquals(null, shadowOf(reader).peekNextStartedActivity());
        ReaderScreensTest.tapNextPage(reader);
        BookReCommendationActivity end = Robolectric.buildActivity(BookReCommendationActivity.class,
                ReaderSettingsScreensTest.copy(shadowOf(reader).getNextStartedActivity())).setup().get();
        View screen = end.getWindow().getDecorView();
        assertTrue(laidOutTexts(screen), idleUntil(() -> laidOutTexts(screen).contains("返回书架|") && laidOutTexts(screen).contains("科幻|更多|")));
        ImageView status = (ImageView) end.findViewById(R.id.act_bk_rd_status);
        // getCreatedFromResId tells which drawable resource the status image came from: the
        // finished-book icon.
        assertEquals(R.drawable.icon_read_complete_end, shadowOf(status.getDrawable()).getCreatedFromResId());
    }

    /** 更多设置 → 翻页动画 → 左右平移: the row shows it, and the reader's pages slide instead of overlapping. */
    @Test
    public void aPageAnimationPickedInMoreSettingsReachesTheReader() throws Exception {
        BookReadingActivityNew reader = ReaderSettingsScreensTest.stylePanel();
        SimpleReaderView page = (SimpleReaderView) reader.findViewById(R.id.act_book_reading_layout);
        // The default is the overlapping animation, so the last assertion shows a change.
        assertEquals(SimpleReaderView.AnimationType.OVERLAP_LEFT_RIGHT, page.getCurrentAnimationType());
        reader.findViewById(R.id.layout_reader_style_more_setting).performClick();
        ActivityController<BookReadSetting> settings = Robolectric.buildActivity(BookReadSetting.class,
                ReaderSettingsScreensTest.copy(shadowOf(reader).getNextStartedActivity())).setup();
        ListView rows = (ListView) settings.get().findViewById(R.id.act_reader_setting_list);
        ReaderSettingsScreensTest.click(rows, "翻页动画");
        Intent started = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        BookReadSettingForChoiceActivity choices = Robolectric.buildActivity(BookReadSettingForChoiceActivity.class,
                ReaderSettingsScreensTest.copy(started)).setup().get();
        ReaderSettingsScreensTest.click((ListView) choices.findViewById(R.id.act_reader_setting_list), "左右平移");
        // Picking a choice finishes the choice screen at once.
        assertTrue(choices.isFinishing());
        shadowOf(settings.get()).receiveResult(started, shadowOf(choices).getResultCode(), shadowOf(choices).getResultIntent());
        assertTrue(rows(rows), rows(rows).contains("翻页动画|左右平移|"));
        // Closing the settings screen lets the reader resume and apply the new animation.
        settings.pause().stop().destroy();
        MainScreensTest.idle(1000);
        assertEquals(SimpleReaderView.AnimationType.SLIDE_LEFT_RIGHT, page.getCurrentAnimationType());
    }

    /** The row under the page: the time, then the book's progress. */
    private static String progress(BookReadingActivityNew reader) {
        // Strips a leading clock of the form "09:41|", so two readings taken at different times
        // still compare equal.
        return shownTexts(reader.findViewById(R.id.act_book_reading_bottom_info)).replaceAll("^\\d\\d:\\d\\d\\|", "");
    }

    /**
     * 更多设置 → 行间距 +5 on the fourth page of a long TXT book: the row under the page shows the
     * progress of the page laid out anew, as it shows it once the page is turned on and back.
     */
    @Test
    public void aLineSpacingFromMoreSettingsShowsTheProgressOfThePageLaidOutAnew() throws Exception {
        StringBuilder text = new StringBuilder();
        // Each paragraph carries its own number, e.g. i = 7 gives "第0007段，…", so no two pages hold
        // the same text.
        for (int i = 1; i <= 1500; i++) {
            text.append(String.format("第%04d段，清晨的雾还没有散去。\n", i));
        }
        File file = tmp.newFile("story.txt");
        Files.write(file.toPath(), text.toString().getBytes("UTF-8"));
        BookReadingActivityNew reader = openImported(file);
        // Three taps from the first page land on the fourth page.
        for (int i = 0; i < 3; i++) {
            ReaderScreensTest.tapNextPage(reader);
        }
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_options).performClick();
        reader.findViewById(R.id.layout_reader_style_more_setting).performClick();
        ActivityController<BookReadSetting> settings = Robolectric.buildActivity(BookReadSetting.class,
                ReaderSettingsScreensTest.copy(shadowOf(reader).getNextStartedActivity())).setup();
        ReaderSettingsScreensTest.click((ListView) settings.get().findViewById(R.id.act_reader_setting_list), "行间距");
        Intent started = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        BookReadSettingForChoiceActivity choices = Robolectric.buildActivity(BookReadSettingForChoiceActivity.class,
                ReaderSettingsScreensTest.copy(started)).setup().get();
        ReaderSettingsScreensTest.click((ListView) choices.findViewById(R.id.act_reader_setting_list), "+5");
        // Here the choice screen is left with the back key after the pick; its result is then
        // handed to the settings screen.
        choices.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(settings.get()).receiveResult(started, shadowOf(choices).getResultCode(), shadowOf(choices).getResultIntent());
        settings.pause().stop().destroy();
        MainScreensTest.idle(2000);
        // The progress and page text are taken right after the page is laid out anew with the
        // wider spacing.
        String shown = progress(reader), page = page(reader);

        ReaderScreensTest.tapNextPage(reader);
        View v = reader.findViewById(R.id.act_book_reading_layout);
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms later, two pixels inside the lower-left corner, turn the page
        // back; the next assertion expects the page recorded before.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, v.getHeight() - 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 2, v.getHeight() - 2, 0));
        MainScreensTest.idle(2000);
        assertEquals(page, page(reader));
        assertEquals(progress(reader), shown);
    }
}
