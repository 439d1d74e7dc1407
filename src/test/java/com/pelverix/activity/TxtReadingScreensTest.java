package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Local TXT books once imported, read as a user reads them: opened from the shelf, their contents,
 * bookmarks and progress bar used, left and opened again; the server is the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TxtReadingScreensTest extends ScreenServer {

    /** A new install, its books on the shelf. */
    @Before
    public void newInstall() throws Exception {
        new MainScreensTest().newInstall();
        noBooksKept();
        AppPreferences.setHobbySelected2(true, "test");
        MainScreensTest.grantStorage();
    }

    /**
     * Three chapters under 第一章, 第二章 and 第三章, 500 numbered lines each, written in the charset
     * and imported: in GBK some 54 KB, the reader's three 20 KB chapters 章节-1 to 章节-3, the second
     * starting at 第2章第0070段.
     */
    private static File imported(String name, String charset) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int c = 1; c <= 3; c++) {
            text.append("第").append("一二三".charAt(c - 1)).append("章 山路\n");
            for (int i = 1; i <= 500; i++) {
                text.append(String.format("第%d章第%04d段，清晨的雾还没有散去。\n", c, i));
            }
        }
        File file = new File(Environment.getExternalStorageDirectory(), "books/" + name + ".txt");
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), text.toString().getBytes(charset));
        importBook(file);
        return file;
    }

    /** The main screen on its shelf, once the shelf shows the book. */
    private static ActivityController<MainActivity> shelfShowing(String title) throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntent(RuntimeEnvironment.getApplication())).setup();
        assertTrue(idleUntil(() -> laidOutTexts(books(main)).contains("|" + title + "|")));
        return main;
    }

    private static View books(ActivityController<MainActivity> main) {
        ViewGroup frame = (ViewGroup) main.get().findViewById(R.id.fg_book_shelf_frame_layout);
        return frame.getChildAt(frame.getChildCount() - 1);
    }

    /** The book tapped on the shelf: the reader that it starts, over the main screen, once its page shows. */
    private static ActivityController<BookReadingActivityNew> openFromShelf(ActivityController<MainActivity> main, String title) throws Exception {
        StartPathsScreensTest.rowOf(books(main), title).performClick();
        assertTrue(idleUntil(() -> shadowOf(main.get()).peekNextStartedActivity() != null));
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        ActivityController<BookReadingActivityNew> reader = Robolectric.buildActivity(BookReadingActivityNew.class, intent).setup();
        MainScreensTest.idle(3000);
        assertTrue(ReaderScreensTest.opened(reader.get(), ""));
        return reader;
    }

    /** The reader left with its back button: the main screen shows again. */
    private static void leave(ActivityController<BookReadingActivityNew> reader, ActivityController<MainActivity> main) throws Exception {
        reader.get().findViewById(R.id.layout_reader_bottom_menu_top_left_layout).performClick();
        assertTrue(reader.get().isFinishing());
        reader.pause().stop().destroy();
        main.restart().start().resume();
        MainScreensTest.idle(2000);
    }

    /** The reader's 目录 on the tab (目录, 书签), its row tapped; the reader gets the result. */
    static void pickFromContents(BookReadingActivityNew reader, int tab, int row) throws Exception {
        reader.findViewById(R.id.layout_reader_bottom_menu_dir).performClick();
        Intent intent = shadowOf(reader).getNextStartedActivityForResult().intent;
        BookDirNewActivity dir = Robolectric.buildActivity(BookDirNewActivity.class, intent).setup().get();
        ((ViewGroup) dir.findViewById(R.id.act_tabhost_tabs)).getChildAt(tab).performClick();
        MainScreensTest.idle(2000);
        View page = dir.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.act_tabhost_pager + ":" + tab).getView();
        ListView list = (ListView) page.findViewById(tab == 0 ? R.id.act_book_dir_list_lv : R.id.act_book_mark_note_lv);
        assertTrue(idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > row));
        list.performItemClick(null, list.getHeaderViewsCount() + row, 0);
        assertTrue(dir.isFinishing());
        shadowOf(reader).receiveResult(intent, shadowOf(dir).getResultCode(), shadowOf(dir).getResultIntent());
        MainScreensTest.idle(3000);
        assertTrue(ReaderScreensTest.opened(reader, ""));
    }

    private static String chapter(BookReadingActivityNew reader) {
        return ((TextView) reader.findViewById(R.id.layout_reader_progress_chapter_title)).getText().toString();
    }

    /** The book's progress in the row under the page, as the shelf rounds it: "13.2". */
    private static String progress(BookReadingActivityNew reader) {
        String shown = shownTexts(reader.findViewById(R.id.act_book_reading_bottom_info)).replaceAll("^\\d\\d:\\d\\d\\||%\\|$", "");
        return String.format("%.1f", Float.parseFloat(shown));
    }

    /** A GBK book tapped on the shelf reads in its charset; its contents list its chapters and open the one tapped. */
    @Test
    public void aGbkBookFromTheShelfReadsItsTextAndOpensAChapterFromItsContents() throws Exception {
        imported("mist", "GBK");
        BookReadingActivityNew reader = openFromShelf(shelfShowing("mist"), "mist").get();
        assertTrue(page(reader), page(reader).startsWith("　　第一章 山路　　第1章第0001段，清晨的雾还没有散去。"));

        pickFromContents(reader, 0, 1);
        assertEquals("章节-2", chapter(reader));
        assertTrue(page(reader), page(reader).startsWith("　　第2章第0070段，清晨的雾还没有散去。"));
    }

    /** A bookmark set on a page of a TXT book is listed under 书签, and tapped there opens that page again. */
    @Test
    public void aBookmarkInATxtBookIsListedAndOpensItsPage() throws Exception {
        BookReadingActivityNew reader = openImported(imported("marks", "UTF-8"));
        assertTrue(ReaderScreensTest.opened(reader, ""));
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_progress_chapter_next).performClick();
        MainScreensTest.idle(3000);
        assertTrue(ReaderScreensTest.opened(reader, ""));
        ReaderScreensTest.tapNextPage(reader);
        String marked = page(reader);
        reader.findViewById(R.id.layout_reader_bottom_menu_more_iv).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_book_reading_menu_market_tv).performClick();
        assertTrue(MainScreensTest.waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast())));
        reader.findViewById(R.id.layout_reader_progress_chapter_pre).performClick();
        MainScreensTest.idle(3000);
        assertTrue(ReaderScreensTest.opened(reader, ""));
        assertEquals("章节-1", chapter(reader));

        pickFromContents(reader, 1, 1);
        assertEquals("章节-2", chapter(reader));
        assertEquals(marked, page(reader));
    }

    /**
     * A TXT book whose progress bar is dragged to the middle of its first chapter, then left, shows
     * the page's progress on the shelf and opens again at that page.
     */
    @Test
    public void aTxtBookLeftWhereTheBarTookItShowsItsProgressOnTheShelfAndOpensThere() throws Exception {
        imported("tide", "GBK");
        ActivityController<MainActivity> main = shelfShowing("tide");
        ActivityController<BookReadingActivityNew> reader = openFromShelf(main, "tide");
        reader.get().onKeyDown(KeyEvent.KEYCODE_MENU, null);
        MainScreensTest.idle(500);
        drag(reader.get(), (SeekBar) reader.get().findViewById(R.id.layout_reader_progress_seekbar_day), 0.1f, 0.5f);
        MainScreensTest.idle(2000);
        String left = page(reader.get()), read = progress(reader.get());
        assertTrue(left, left.contains("第1章第02"));
        leave(reader, main);
        assertTrue(laidOutTexts(books(main)), laidOutTexts(books(main)).contains("|tide|最近阅读|匿名|已读:" + read + "%|"));

        assertEquals(left, page(openFromShelf(main, "tide").get()));
    }
}
