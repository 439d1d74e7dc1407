/*
 * Builds small UMD files on external storage, imports them as a user would through the shelf's
 * popups and file browser, and checks how the reader shows them. umd writes a three-chapter book
 * from fixed-seed text. importedThroughTheFileBrowser and readerFromShelf carry that file from the
 * shelf into a reader started from a parcelled copy of the shelf's intent. The tests then page
 * through it, use its contents and bookmarks, and leave and reopen it. CHAPTERS is the single
 * source for the chapter titles, both written into the file and expected on screen.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReaderStyle;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.Book;
import com.pelverix.util.AppPreferences;

import app.reader.Showable;
import app.reader.UmdChapterLoader;
import app.umd.UmdParserTest;

import java.io.File;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Local UMD books as a user meets them: a UMD file on the device imported through the shelf's file
 * browser, opened from the shelf, paged, its contents used, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UmdReadingScreensTest extends ScreenServer {

    /**
     * All three titles are six characters, so the generated chapters come out the same length and
     * their offsets step evenly.
     */
    private static final String[] CHAPTERS = {"第一章 雾港", "第二章 灯塔", "第三章 归帆"};

    /**
     * Every test starts with an empty shelf, the reading-interest choice already made and storage
     * granted, since the book files live under external storage.
     */
    @Before
    public void newInstall() {
        noBooksKept();
        AppPreferences.setHobbySelected2(true, "test");
        MainScreensTest.grantStorage();
    }

    /**
     * A UMD book of three chapters, each opening with its own line and then some 2,300 characters
     * (the file browser lists books of 10 KB or more), its paragraphs ended by U+2029 as UMD keeps them.
     */
    static File umd(String name) throws Exception {
        // A fixed seed makes the random paragraphs identical on every run, so page breaks and
        // expected pages stay stable.
        Random random = new Random(7);
        StringBuilder text = new StringBuilder();
        int[] offsets = new int[CHAPTERS.length];
        for (int c = 0; c < CHAPTERS.length; c++) {
            offsets[c] = text.length();
            text.append(CHAPTERS[c]).append('\u2029').append("本章开头").append(c + 1).append('\u2029');
            for (int p = 0; p < 45; p++) {
                for (int i = 0; i < 50; i++) {
                    // Draws characters from U+4E00 up to U+9DFF, all inside the CJK Unified
                    // Ideographs block, so no random character can form a chapter marker or a line
                    // break.
                    text.append((char) (0x4e00 + random.nextInt(0x5000)));
                }
                text.append('\u2029');
            }
            // The closing line gives turnedPagesReadAChapterWholeBeforeTheNext a text to find on a
            // chapter's last page.
            text.append("本章结尾").append(c + 1).append('\u2029');
        }
        File file = new File(Environment.getExternalStorageDirectory(), "books/" + name);
        file.getParentFile().mkdirs();
        // The two text records carry the title and author that the first test expects the shelf
        // row to show once the file is imported.
        return new UmdParserTest.Umd().start(1).text(2, "雾港纪事").text(3, "林岚").offsets(offsets)
                .titles(CHAPTERS).block(text.toString()).end().save(file);
    }

    /** The shelf's 导入书籍 → 导入本机书籍, the file browser's scan, the file checked and imported. */
    static MainActivity importedThroughTheFileBrowser(File file) throws Exception {
        String name = file.getName();
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        BookShelfFragment shelf = (BookShelfFragment) main.getSupportFragmentManager().findFragmentByTag(BookShelfFragment.class.getSimpleName());
        // The guide's first step is shown directly, and its popup is tapped through to reach 导入书籍
        // and then 导入本机书籍.
        shelf.showFeedGuideStep1();
        MainTabsScreensTest.latestPopup().findViewById(R.id.pop_feed_guide_setp1_ll).performClick();
        MainTabsScreensTest.latestPopup().findViewById(R.id.popup_book_sort_tv_sort_import_book).performClick();
        MainTabsScreensTest.latestPopup().findViewById(R.id.popup_book_shelf_add_import_local).performClick();
        // The browser is built from the intent the main screen started, so it gets the same extras
        // a real tap would pass.
        FileBrowserActivity browser = MainScreensTest.start(FileBrowserActivity.class, MainScreensTest.next(main));
        ListView list = (ListView) browser.findViewById(R.id.act_file_browser_lv);
        // The scan runs asynchronously, so the test waits until a row carries the file's name
        // before it checks any row.
        assertTrue(MainScreensTest.waitFor(() -> list.getAdapter() != null && rows(list).contains(name)));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched on their shown text, and every row containing the name is clicked.
            // A name that is a substring of another file's name would check both.
            if (shownTexts(list.getAdapter().getView(i, null, list)).contains(name)) {
                list.performItemClick(null, i, i);
            }
        }
        browser.findViewById(R.id.act_file_browser_import_tv).performClick();
        // Waits until the shelf lists the file's name, which confirms the import finished before a
        // fresh main screen is started to show it.
        assertTrue(MainScreensTest.waitFor(() -> MainScreensTest.shelfTitles().contains(name)));
        return MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
    }

    /** The book tapped on the shelf opens in the reader. */
    static BookReadingActivityNew openFromShelf(MainActivity main, String text) throws Exception {
        // Returns only the activity, for tests that never need to drive its lifecycle afterwards.
        return readerFromShelf(main, text).get();
    }

    static ActivityController<BookReadingActivityNew> readerFromShelf(MainActivity main, String text) throws Exception {
        // Looks for the shelf row by a text it shows, which is the file's base name or, once
        // parsed, the book's title.
        assertTrue(MainScreensTest.waitFor(() -> LocalReadingScreensTest.shelfRow(main, text) != null));
        LocalReadingScreensTest.shelfRow(main, text).performClick();
        assertTrue(MainScreensTest.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        // Copied as a device copies it: the book's extra is not the shelf's own object.
        Parcel parcel = Parcel.obtain();
        MainScreensTest.next(main).writeToParcel(parcel, 0);
        // Rewinds the parcel to its start; without this, createFromParcel would read from the end
        // of what was just written.
        parcel.setDataPosition(0);
        ActivityController<BookReadingActivityNew> reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                Intent.CREATOR.createFromParcel(parcel)).setup();
        // The extra idle lets any loading that finishes after the first page appears settle before
        // the test reads the page.
        assertTrue(ReaderScreensTest.opened(reader.get(), ""));
        MainScreensTest.idle(1000);
        return reader;
    }

    /**
     * Reads the chapter title from the progress panel, which names the chapter the current page
     * belongs to.
     */
    private static String chapterTitle(BookReadingActivityNew reader) {
        return ((TextView) reader.findViewById(R.id.layout_reader_progress_chapter_title)).getText().toString();
    }

    @Test
    public void aUmdFileImportedFromTheShelfOpensAtItsFirstChapterAndTheShelfShowsItsTitleAndAuthor() throws Exception {
        MainActivity main = importedThroughTheFileBrowser(umd("fog.umd"));
        BookReadingActivityNew reader = openFromShelf(main, "fog");
        assertEquals(CHAPTERS[0], chapterTitle(reader));
        // Each paragraph is indented with two U+3000 spaces, and the page text joins its lines
        // with no separator.
        assertTrue(page(reader), page(reader).startsWith("\u3000\u3000第一章 雾港\u3000\u3000本章开头1"));

        // A fresh main screen rebuilds the shelf, so its row shows the title and author parsed
        // from the file rather than the file's name.
        MainActivity again = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        assertTrue(MainScreensTest.waitFor(() -> LocalReadingScreensTest.shelfRow(again, "雾港纪事") != null));
        assertTrue(shownTexts(LocalReadingScreensTest.shelfRow(again, "雾港纪事")), shownTexts(LocalReadingScreensTest.shelfRow(again, "雾港纪事")).contains("雾港纪事|最近阅读|林岚|"));
    }

    /**
     * Each paragraph of a chapter starts a line of its own (UMD's paragraph ends, U+2029, stayed in
     * the text: a chapter's paragraphs ran on as one).
     */
    @Test
    public void eachParagraphStartsALineOfItsOwn() throws Exception {
        BookReadingActivityNew reader = openImported(umd("lines.umd"));
        // Lines are joined between bars, so a paragraph that ran into the next would appear as one
        // field, not two.
        StringBuilder lines = new StringBuilder("|");
        for (Showable line : ((SimpleReaderView) reader.findViewById(R.id.act_book_reading_layout)).getCurPageInfo().getSegments()) {
            lines.append(line.getContent()).append('|');
        }
        assertTrue(lines.toString(), lines.toString().startsWith("|\u3000\u3000第一章 雾港|\u3000\u3000本章开头1|\u3000\u3000"));
    }

    /** A picture between two paragraphs is laid out between them, not ahead of the chapter's text. */
    @Test
    public void aPictureIsLaidOutBetweenTheParagraphsAroundIt() throws Exception {
        // The loader is driven directly on a short text, with no file or screen, to check how
        // lines are built around an image tag.
        UmdChapterLoader loader = new UmdChapterLoader(RuntimeEnvironment.getApplication(), new ReaderStyle(),
                ReadRecord.newRecord("u1"), "picture.umd", new Book());
        StringBuilder lines = new StringBuilder("|");
        for (Showable line : loader.buildShowables("雾中\n<img src=\"fog.png\"/>\n灯下", 0)) {
            lines.append(line.getContent()).append('|');
        }
        // The image becomes its own line named by its source, followed by an indented empty line,
        // and it stays between the two paragraphs.
        assertEquals("|\u3000\u3000雾中|fog.png|\u3000\u3000|\u3000\u3000灯下|", lines.toString());
    }

    /** Pages turned read the first chapter to its end, then the second from its start. */
    @Test
    public void turnedPagesReadAChapterWholeBeforeTheNext() throws Exception {
        BookReadingActivityNew reader = openFromShelf(importedThroughTheFileBrowser(umd("fog.umd")), "fog");
        ReaderScreensTest.tapNextPage(reader);
        assertEquals(CHAPTERS[0], chapterTitle(reader));
        // Stops after at most ten extra turns, so a closing line that never appears fails the
        // assertion below instead of looping forever.
        for (int i = 0; i < 10 && !page(reader).contains("本章结尾1"); i++) {
            ReaderScreensTest.tapNextPage(reader);
            assertEquals(CHAPTERS[0], chapterTitle(reader));
        }
        // Ending with the closing line shows this is chapter one's last page and nothing of
        // chapter two was pulled onto it.
        assertTrue(page(reader), page(reader).endsWith("\u3000\u3000本章结尾1"));
        ReaderScreensTest.tapNextPage(reader);
        assertEquals(CHAPTERS[1], chapterTitle(reader));
        assertTrue(page(reader), page(reader).startsWith("\u3000\u3000第二章 灯塔\u3000\u3000本章开头2"));
    }

    /** 目录 lists the book's chapters by their titles; one tapped opens at its start. */
    @Test
    public void theContentsListTheChaptersAndOneTappedOpensAtItsStart() throws Exception {
        BookReadingActivityNew reader = openFromShelf(importedThroughTheFileBrowser(umd("fog.umd")), "fog");
        BookDirNewActivity dir = ReaderSideScreensTest.contents(reader);
        ListView list = (ListView) dir.findViewById(R.id.act_book_dir_list_lv);
        // Only the end of the list is compared, so rows shown ahead of the chapters do not affect
        // the check.
        assertTrue(rows(list), idleUntil(() -> rows(list).endsWith("第一章 雾港||第二章 灯塔||第三章 归帆|")));
        View row = withText(list, CHAPTERS[2]);
        list.performItemClick(row, list.getPositionForView(row), 0);
        assertTrue(dir.isFinishing());
        // Robolectric does not deliver activity results by itself, so the contents screen's result
        // is handed to the reader by hand.
        shadowOf(reader).receiveResult(dir.getIntent(), shadowOf(dir).getResultCode(), shadowOf(dir).getResultIntent());
        MainScreensTest.idle(3000);
        assertTrue(ReaderScreensTest.opened(reader, "本章开头3"));
        assertEquals(CHAPTERS[2], chapterTitle(reader));
        assertTrue(page(reader), page(reader).startsWith("\u3000\u3000第三章 归帆\u3000\u3000本章开头3"));
    }

    /** 更多 → 书签 keeps the page; the contents' 书签 tab lists it under its chapter's title. */
    @Test
    public void aBookmarkIsListedUnderItsChapter() throws Exception {
        BookReadingActivityNew reader = openFromShelf(importedThroughTheFileBrowser(umd("fog.umd")), "fog");
        // The menu key shows the reader's menu, whose next-chapter button moves straight to
        // chapter two's start.
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_progress_chapter_next).performClick();
        MainScreensTest.idle(3000);
        assertTrue(ReaderScreensTest.opened(reader, "本章开头2"));
        // The menu is opened a second time before 更多 is tapped.
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_more_iv).performClick();
        MainTabsScreensTest.latestPopup().findViewById(R.id.popup_book_reading_menu_market_tv).performClick();
        assertTrue(MainScreensTest.waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast())));
        BookDirNewActivity dir = ReaderSideScreensTest.contents(reader);
        ((ViewGroup) dir.findViewById(R.id.act_tabhost_tabs)).getChildAt(1).performClick();
        MainScreensTest.idle(2000);
        // The bookmark row's shown texts are split on the bars that join them; the first field
        // must be the chapter's title and the second the page's text without its indents.
        String[] card = shownTexts(dir.findViewById(R.id.act_book_mark_note_lv)).split("\\|");
        assertEquals(3, card.length);
        assertEquals(CHAPTERS[1], card[0]);
        assertTrue(card[1], card[1].startsWith("第二章 灯塔本章开头2"));
    }

    /** A book left in its second chapter opens there again from the shelf, which shows how far it was read. */
    @Test
    public void aBookLeftInItsSecondChapterOpensThereAgain() throws Exception {
        ActivityController<BookReadingActivityNew> controller = readerFromShelf(importedThroughTheFileBrowser(umd("fog.umd")), "fog");
        BookReadingActivityNew reader = controller.get();
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_progress_chapter_next).performClick();
        MainScreensTest.idle(3000);
        assertTrue(ReaderScreensTest.opened(reader, "本章开头2"));
        ReaderScreensTest.tapNextPage(reader);
        String left = page(reader);
        assertEquals(CHAPTERS[1], chapterTitle(reader));
        // The back press, followed by the full pause, stop and destroy, takes the reader through
        // the whole exit before the shelf is read again.
        reader.onBackPressed();
        MainScreensTest.idle(1000);
        assertTrue(reader.isFinishing());
        controller.pause().stop().destroy();

        MainActivity again = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        assertTrue(MainScreensTest.waitFor(() -> LocalReadingScreensTest.shelfRow(again, "雾港纪事") != null));
        // A fresh shelf row must no longer show zero progress, which shows the position in chapter
        // two was recorded when the reader closed.
        assertTrue(shownTexts(LocalReadingScreensTest.shelfRow(again, "雾港纪事")), !shownTexts(LocalReadingScreensTest.shelfRow(again, "雾港纪事")).contains("已读:0.0%"));
        BookReadingActivityNew reopened = openFromShelf(again, "雾港纪事");
        assertEquals(CHAPTERS[1], chapterTitle(reopened));
        // The reopened page must match the one left, so reading resumes at that page and not
        // merely at the chapter's start.
        assertEquals(left, page(reopened));
    }
}
