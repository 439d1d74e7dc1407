package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.RadioButton;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Local TXT books imported through the shelf's file browser and read from the shelf:
 * a UTF-16 file, the last page of a long book, and the browser's lists of the phone's files;
 * against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalTextScreensTest extends ScreenServer {

    @Before
    public void newInstall() {
        noBooksKept();
        AppPreferences.setHobbySelected2(true, "test");
        MainScreensTest.grantStorage();
    }

    /** Three chapters under 第一章 to 第三章, each of numbered lines, written in UTF-8 under books/. */
    private static File book(String name, int lines) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int c = 1; c <= 3; c++) {
            text.append("第").append("一二三".charAt(c - 1)).append("章 山路\n");
            for (int i = 1; i <= lines; i++) {
                text.append(String.format("第%d章第%04d段，清晨的雾还没有散去。\n", c, i));
            }
        }
        return written(name, text.toString().getBytes("UTF-8"));
    }

    /** A file of the phone's books folder, with these bytes. */
    static File written(String name, byte[] bytes) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "books/" + name);
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), bytes);
        return file;
    }

    /** The reader's menu → next chapter, and the chapter given its time to load. */
    static void nextChapter(BookReadingActivityNew reader) throws Exception {
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_progress_chapter_next).performClick();
        MainScreensTest.idle(3000);
    }

    /** A file of the size under the phone's storage. */
    private static void file(String name, int bytes) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), new byte[bytes]);
    }

    /**
     * A UTF-16 book (with its byte-order mark) keeps the line that starts exactly where a 20 KB
     * chapter ends: the next chapter opens with it (it was lost: the chapter looked for a one-byte
     * "\n" before its window, and a UTF-16 "\n" is two bytes).
     */
    @Test
    public void aUtf16BookKeepsTheLineAtAChaptersEdge() throws Exception {
        // 64 bytes a line after a first line of 62 and the mark: line 321 starts at byte 20480.
        StringBuilder text = new StringBuilder("\uFEFF第一章 山路");
        for (int i = 2; i <= 400; i++) {
            while (text.length() % 32 != 31) {
                text.append('山');
            }
            text.append('\n').append(String.format("第%03d行", i));
        }
        File file = written("wide.txt", text.toString().getBytes("UTF-16LE"));
        BookReadingActivityNew reader = UmdReadingScreensTest.openFromShelf(UmdReadingScreensTest.importedThroughTheFileBrowser(file), "wide");
        nextChapter(reader);
        assertTrue(ReaderScreensTest.opened(reader, "第321行山山"));
        assertTrue(page(reader), page(reader).startsWith("　　第321行山山"));
    }

    /** The last chapter picked from 目录 of a long book reads to the book's last line; a page further says it is the last page. */
    @Test
    public void aLongBookReadToItsLastLineSaysItIsTheLastPage() throws Exception {
        File file = book("long.txt", 3000);
        BookReadingActivityNew reader = UmdReadingScreensTest.openFromShelf(UmdReadingScreensTest.importedThroughTheFileBrowser(file), "long");
        BookDirNewActivity dir = ReaderSideScreensTest.contents(reader);
        ListView list = (ListView) dir.findViewById(R.id.act_book_dir_list_lv);
        int last = (int) ((file.length() + 20479) / 20480);
        assertTrue(rows(list), idleUntil(() -> rows(list).contains("|章节-" + last + "|")));
        list.performItemClick(null, list.getHeaderViewsCount() + last - 1, 0);
        shadowOf(reader).receiveResult(dir.getIntent(), shadowOf(dir).getResultCode(), shadowOf(dir).getResultIntent());
        MainScreensTest.idle(3000);
        assertTrue(ReaderScreensTest.opened(reader, ""));
        for (int i = 0; i < 40 && !page(reader).contains("第3章第3000段"); i++) {
            ReaderScreensTest.tapNextPage(reader);
        }
        assertTrue(page(reader), page(reader).endsWith("第3章第3000段，清晨的雾还没有散去。"));
        ReaderScreensTest.tapNextPage(reader);
        assertEquals("当前已经是最后一页。", ShadowToast.getTextOfLatestToast());
    }

    /**
     * 智能扫描 lists the book files of 10 KB or more in every folder but the app's own, with their
     * types and sizes; 手机目录 lists a folder's books above its folders.
     */
    @Test
    public void theFileBrowserListsTheBookFilesByTypeAndSize() throws Exception {
        file("books/a.txt", 12 * 1024);
        file("books/small.txt", 5 * 1024);
        file("books/b.doc", 12 * 1024);
        file("books/deep/c.epub", 2048 * 1024);
        file("com.pelverix/e.txt", 12 * 1024);
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class,
                FileBrowserActivity.createIntent(RuntimeEnvironment.getApplication(), 0)).setup().get();
        ListView scan = (ListView) browser.findViewById(R.id.act_file_browser_lv);
        assertTrue(idleUntil(() -> scan.getAdapter().getCount() == 2));
        MainScreensTest.idle(1000);
        assertEquals(2, scan.getAdapter().getCount());
        assertTrue(rows(scan), rows(scan).contains("c.epub\n类型：epub 大小：2.0MB||") && rows(scan).contains("a.txt\n类型：txt 大小：12.0 KB||"));

        ((RadioButton) browser.findViewById(R.id.act_file_browser_button_browser_local_book)).setChecked(true);
        ListView dir = (ListView) browser.findViewById(R.id.act_file_browser_lv_for_dir);
        for (int i = 0; i < dir.getAdapter().getCount(); i++) {
            if (shownTexts(dir.getAdapter().getView(i, null, dir)).startsWith("books")) {
                dir.performItemClick(null, i, i);
            }
        }
        assertEquals("a.txt\n类型：txt 大小：12.0 KB||deep\n1个文件|", rows(dir));
    }
}
