package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.task.AddBookTask;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Online books read as a user reads them: opened from the shelf or from a detail page, paged on and
 * back across their chapters, their contents and the reader's menus used; the server is the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsScreensTest extends ScreenServer {

    /** A new install, with no chapters or reading places kept by an earlier test. */
    @Before
    public void newInstall() throws Exception {
        new MainScreensTest().newInstall();
        noBooksKept();
        ReadRecordDao.getReadRecordDao().deleteReadRecord("1001");
        ReadRecordDao.getReadRecordDao().deleteReadRecord("1003");
    }

    /** The online book in the reader, once its first page shows. */
    private static BookReadingActivityNew reader(Intent intent) throws Exception {
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class, intent).setup().get();
        MainScreensTest.idle(3000);
        assertTrue(ReaderScreensTest.opened(reader, ""));
        return reader;
    }

    /** A tap near the page's right edge turns a page on, near its left edge back. */
    private static void tap(BookReadingActivityNew reader, boolean on) throws Exception {
        View v = reader.findViewById(R.id.act_book_reading_layout);
        float x = on ? v.getWidth() - 2 : 2, y = v.getHeight() - 2;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        MainScreensTest.idle(2000);
        assertTrue(ReaderScreensTest.opened(reader, ""));
    }

    private static String chapter(BookReadingActivityNew reader) {
        return ((TextView) reader.findViewById(R.id.layout_reader_progress_chapter_title)).getText().toString();
    }

    /** The row under the page: the time, then the book's progress. */
    private static String progress(BookReadingActivityNew reader) {
        return shownTexts(reader.findViewById(R.id.act_book_reading_bottom_info)).replaceAll("^\\d\\d:\\d\\d\\|", "");
    }

    /** Night mode switched on in the reader's menu keeps the page's progress, which the shelf then shows. */
    @Test
    public void aShelfBookReadOnInNightModeShowsItsProgressOnTheShelf() throws Exception {
        AppPreferences.setHobbySelected2(true, "test");
        new AddBookTask(RuntimeEnvironment.getApplication(), "1001", true).call();
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        ViewGroup frame = (ViewGroup) main.findViewById(R.id.fg_book_shelf_frame_layout);
        RecyclerView books = (RecyclerView) frame.getChildAt(frame.getChildCount() - 1);
        assertTrue(idleUntil(() -> laidOutTexts(books).contains("Pelverix")));
        StartPathsScreensTest.rowOf(books, "Pelverix").performClick();
        assertTrue(idleUntil(() -> withText(books, "林远") != null));
        StartPathsScreensTest.rowOf(books, "林远").performClick();
        assertTrue(idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null));
        ActivityController<BookReadingActivityNew> reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                shadowOf(main).getNextStartedActivity()).setup();
        MainScreensTest.idle(3000);
        assertTrue(ReaderScreensTest.opened(reader.get(), ""));
        tap(reader.get(), true);
        assertEquals("66.67%|", progress(reader.get()));

        reader.get().onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.get().findViewById(R.id.layout_reader_bottom_menu_night).performClick();
        MainScreensTest.idle(1000);
        reader.get().findViewById(R.id.layout_reader_bottom_menu_top_left_layout).performClick();
        assertTrue(reader.get().isFinishing());
        reader.pause().stop().destroy();
        assertTrue(laidOutTexts(books), idleUntil(() -> laidOutTexts(books).contains("星河旅人|最近阅读|林远|已读:66.7%|")));
    }

    /** A page turned back to shows the progress it showed when the book opened there. */
    @Test
    public void pagingBackToTheFirstChapterShowsItsProgressAgain() throws Exception {
        BookReadingActivityNew reader = reader(BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1001"));
        assertEquals("33.33%|", progress(reader));
        tap(reader, true);
        tap(reader, true);
        assertEquals("第三章 信号", chapter(reader));
        tap(reader, false);
        tap(reader, false);
        assertEquals("第一章 旧货船", chapter(reader));
        assertEquals("33.33%|", progress(reader));
    }

    /** 青山剑客 has two chapters of one page each: its last page turns back to its first. */
    @Test
    public void aTwoPageBookFromItsDetailPageTurnsBackFromItsLastPage() throws Exception {
        BookDetailsActivity detail = Robolectric.buildActivity(BookDetailsActivity.class,
                BookDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), "1003", "青山剑客", "test")).setup().get();
        assertTrue(idleUntil(() -> shownTexts(detail.getWindow().getDecorView()).contains("少年背剑下山")));
        withText(detail.getWindow().getDecorView(), "阅读").performClick();
        BookReadingActivityNew reader = reader(shadowOf(detail).getNextStartedActivity());
        assertEquals("第一回 下山", chapter(reader));
        tap(reader, true);
        assertEquals("第二回 客栈", chapter(reader));
        tap(reader, false);
        assertEquals("第一回 下山", chapter(reader));
        tap(reader, true);
        assertTrue(page(reader), page(reader).contains("山下的客栈里坐满了江湖人"));
    }

    /** The contents of a book whose chapters come under a volume list them under it, and open the one tapped. */
    @Test
    public void theContentsOfABookWithAVolumeListItsChaptersAndOpenOne() throws Exception {
        BookReadingActivityNew reader = reader(BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1003"));
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_dir).performClick();
        Intent dirIntent = shadowOf(reader).getNextStartedActivityForResult().intent;
        BookDirNewActivity dir = Robolectric.buildActivity(BookDirNewActivity.class, dirIntent).setup().get();
        ListView list = (ListView) dir.findViewById(R.id.act_book_dir_list_lv);
        assertTrue(shownTexts(list), idleUntil(() -> shownTexts(list).contains("第一卷 青山||第一回 下山||第二回 客栈|")));
        View row = rowWith(list, "第二回 客栈");
        list.performItemClick(row, list.indexOfChild(row), 0);
        assertTrue(dir.isFinishing());
        shadowOf(reader).receiveResult(dirIntent, shadowOf(dir).getResultCode(), shadowOf(dir).getResultIntent());
        MainScreensTest.idle(3000);
        assertTrue(ReaderScreensTest.opened(reader, "山下的客栈里坐满了江湖人"));
        assertEquals("第二回 客栈", chapter(reader));
        assertTrue(page(reader), page(reader).contains("山下的客栈里坐满了江湖人"));
    }

    /**
     * A chapter's line with an ASCII question mark and brackets reads whole (the online loader's
     * line-break pattern took "(", ")" and "?" for breaks and cut the line where they stood).
     */
    @Test
    public void aLineWithAQuestionMarkAndBracketsReadsWhole() throws Exception {
        final BookReadingActivityNew reader = BuyPanelsScreensTest.reader("1009", "陈默");
        assertTrue(idleUntil(() -> page(reader).contains("铁匠铺")));
        assertTrue(page(reader), page(reader).contains("旧刀(据说是祖传的?)，刀身上"));
    }
}
