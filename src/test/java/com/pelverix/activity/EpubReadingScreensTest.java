package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * Local EPUB books as a user meets them: a file on the device imported through the shelf's file
 * browser, opened from the shelf, read across its chapters, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EpubReadingScreensTest extends ScreenServer {

    private static final String[] TITLES = {"第一章 渡口", "第二章 河岸", "第三章 归途"};

    @Before
    public void newInstall() {
        noBooksKept();
        AppPreferences.setHobbySelected2(true, "test");
        MainScreensTest.grantStorage();
    }

    /**
     * An EPUB on the device's storage: its package at "opf", its chapters' files and texts in spine
     * order; "doctype" heads its table of contents; a 60 x 40 picture at "picture", if one is named.
     */
    private static File epub(String name, String opf, String doctype, String[] titles, String[] files, String[] bodies,
                             String picture) throws Exception {
        StringBuilder manifest = new StringBuilder(), spine = new StringBuilder(), toc = new StringBuilder();
        String dir = opf.contains("/") ? opf.substring(0, opf.lastIndexOf('/') + 1) : "";
        for (int c = 0; c < files.length; c++) {
            manifest.append("<item id=\"c" + c + "\" href=\"" + files[c] + "\" media-type=\"application/xhtml+xml\"/>");
            spine.append("<itemref idref=\"c" + c + "\"/>");
            toc.append("<navPoint id=\"n" + c + "\" playOrder=\"" + (c + 1) + "\"><navLabel><text>" + titles[c]
                    + "</text></navLabel><content src=\"" + files[c] + "\"/></navPoint>");
        }
        File file = new File(Environment.getExternalStorageDirectory(), "books/" + name);
        file.getParentFile().mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        // Kept unpacked: the file browser lists books of 10 KB or more.
        zip.setLevel(0);
        entry(zip, "mimetype", "application/epub+zip");
        entry(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container><rootfiles>"
                + "<rootfile full-path=\"" + opf + "\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
        entry(zip, opf, "<?xml version=\"1.0\"?><package><metadata><title>渡口</title></metadata><manifest>"
                + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>" + manifest
                + "</manifest><spine toc=\"ncx\">" + spine + "</spine><guide><reference type=\"text\" title=\"" + titles[0]
                + "\" href=\"" + files[0] + "\"/></guide></package>");
        entry(zip, dir + "toc.ncx", "<?xml version=\"1.0\"?>" + doctype + "<ncx><navMap>" + toc + "</navMap></ncx>");
        // The files in name order, as packers write them.
        java.util.TreeMap<String, String> sorted = new java.util.TreeMap<String, String>();
        for (int c = 0; c < files.length; c++) {
            sorted.put(dir + files[c], "<?xml version=\"1.0\"?><html><head><title>" + titles[c] + "</title></head><body>"
                    + bodies[c] + "</body></html>");
        }
        for (java.util.Map.Entry<String, String> e : sorted.entrySet()) {
            entry(zip, e.getKey(), e.getValue());
        }
        if (!picture.isEmpty()) {
            zip.putNextEntry(new ZipEntry(dir + picture));
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(60, 40, java.awt.image.BufferedImage.TYPE_INT_RGB);
            javax.imageio.ImageIO.write(image, "png", zip);
        }
        zip.close();
        return file;
    }

    private static void entry(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes("UTF-8"));
    }

    /**
     * The book "name": three chapters under OEBPS/, each its heading and 60 numbered paragraphs, some pages each.
     * Each test reads its own file: the app's reading records outlive a test in static fields.
     */
    static File ferry(String name) throws Exception {
        String[] bodies = new String[3];
        for (int c = 1; c <= 3; c++) {
            StringBuilder body = new StringBuilder("<h1>" + TITLES[c - 1] + "</h1>\n");
            for (int p = 1; p <= 60; p++) {
                body.append(String.format("<p>第%d章第%02d段，河上的雾还没有散去，船夫在等人。</p>\n", c, p));
            }
            bodies[c - 1] = body.toString();
        }
        return epub(name + ".epub", "OEBPS/content.opf", "", TITLES, new String[]{"Text/c1.xhtml", "Text/c2.xhtml", "Text/c3.xhtml"}, bodies, "");
    }

    /** The book's row tapped on the shelf: the reader that it starts, once its page shows. */
    static BookReadingActivityNew openFromTheShelf(String title) throws Exception {
        return UmdReadingScreensTest.openFromShelf(MainScreensTest.start(MainActivity.class,
                MainActivity.createIntent(RuntimeEnvironment.getApplication())), title);
    }

    /** A tap near the page's right edge turns to the next page, near its left edge to the one before. */
    static void turn(BookReadingActivityNew reader, boolean forward) throws Exception {
        View v = reader.findViewById(R.id.act_book_reading_layout);
        float x = forward ? v.getWidth() - 2 : 2;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, v.getHeight() / 2f, 0));
        MainScreensTest.idle(500);
        assertTrue(ReaderScreensTest.opened(reader, ""));
    }

    private static String chapterTitle(BookReadingActivityNew reader) {
        return ((TextView) reader.findViewById(R.id.layout_reader_progress_chapter_title)).getText().toString();
    }

    /** The reader's 目录, its tab at "tab" (0 目录, 1 书签) shown. */
    private static BookDirNewActivity contents(BookReadingActivityNew reader, int tab) throws Exception {
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_dir).performClick();
        BookDirNewActivity dir = Robolectric.buildActivity(BookDirNewActivity.class,
                shadowOf(reader).getNextStartedActivityForResult().intent).setup().get();
        ((ViewGroup) dir.findViewById(R.id.act_tabhost_tabs)).getChildAt(tab).performClick();
        MainScreensTest.idle(1000);
        return dir;
    }

    /** The row of the list tapped; the reader gets what the contents screen hands back. */
    static void tapRow(BookReadingActivityNew reader, BookDirNewActivity dir, ListView list, int row) throws Exception {
        list.performItemClick(null, list.getHeaderViewsCount() + row, 0);
        assertTrue(dir.isFinishing());
        shadowOf(reader).receiveResult(dir.getIntent(), shadowOf(dir).getResultCode(), shadowOf(dir).getResultIntent());
        MainScreensTest.idle(1000);
        assertTrue(ReaderScreensTest.opened(reader, ""));
    }

    @Test
    public void anEpubImportedThroughTheFileBrowserOpensFromTheShelfAtItsFirstChapter() throws Exception {
        UmdReadingScreensTest.importedThroughTheFileBrowser(ferry("ferry"));
        BookReadingActivityNew reader = openFromTheShelf("ferry");
        assertTrue(page(reader), page(reader).startsWith("　　第一章 渡口　　第1章第01段，河上的雾还没有散去，船夫在等人。"));
        assertEquals("第一章 渡口", chapterTitle(reader));
    }

    /** Page taps run on from a chapter's last page into the next chapter, and back. */
    @Test
    public void turningPagesCrossesIntoTheNextChapterAndBack() throws Exception {
        BookReadingActivityNew reader = openImported(ferry("pages"));
        for (int i = 0; i < 10 && !chapterTitle(reader).equals("第二章 河岸"); i++) {
            turn(reader, true);
        }
        assertTrue(page(reader), page(reader).startsWith("　　第二章 河岸　　第2章第01段"));
        turn(reader, false);
        assertEquals("第一章 渡口", chapterTitle(reader));
        assertTrue(page(reader), page(reader).endsWith("第1章第60段，河上的雾还没有散去，船夫在等人。"));
    }

    /** 目录 lists the book's chapters by their titles; a tapped one opens at its start. */
    @Test
    public void theContentsListTheChaptersAndOpenTheOneTapped() throws Exception {
        BookReadingActivityNew reader = openImported(ferry("contents"));
        BookDirNewActivity dir = contents(reader, 0);
        ListView list = (ListView) dir.findViewById(R.id.act_book_dir_list_lv);
        assertTrue(shownTexts(list), shownTexts(list).contains("第一章 渡口||第二章 河岸||第三章 归途|"));
        tapRow(reader, dir, list, 2);
        assertEquals("第三章 归途", chapterTitle(reader));
        assertTrue(page(reader), page(reader).startsWith("　　第三章 归途　　第3章第01段"));
    }

    /**
     * An entity that XML does not know ("&nbsp;") in the package's guide and in a contents title: 目录 still lists
     * each chapter once, in order (each parse, failed on it and run again, kept what it had taken the first time).
     */
    @Test
    public void contentsWithAnUnknownEntityListEachChapterOnce() throws Exception {
        String[] titles = {"第一章&nbsp;渡口", "第二章 河岸", "第三章 归途", "第四章 雨", "第五章 桥", "第六章 灯"};
        String[] files = new String[6], bodies = new String[6];
        for (int c = 0; c < 6; c++) {
            files[c] = "c" + c + ".xhtml";
            bodies[c] = "<p>第" + (c + 1) + "章的话。</p>";
        }
        BookReadingActivityNew reader = openImported(epub("fog.epub", "OEBPS/content.opf", "", titles, files, bodies, ""));
        BookDirNewActivity dir = contents(reader, 0);
        ListView list = (ListView) dir.findViewById(R.id.act_book_dir_list_lv);
        assertEquals("下拉刷新|第一章渡口||第二章 河岸||第三章 归途||第四章 雨||第五章 桥||第六章 灯|", laidOutTexts(list));
        tapRow(reader, dir, list, 5);
        assertEquals("　　第6章的话。", page(reader));
    }

    /** 更多 → 添加书签 keeps the page; its card under 目录's 书签 opens it again from another chapter. */
    @Test
    public void aBookmarkOpensItsPageAgain() throws Exception {
        BookReadingActivityNew reader = openImported(ferry("marks"));
        assertTrue(ReaderScreensTest.opened(reader, ""));
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_progress_chapter_next).performClick();
        MainScreensTest.idle(500);
        assertTrue(ReaderScreensTest.opened(reader, "第2章第01段"));
        turn(reader, true);
        String marked = page(reader);
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_more_iv).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_book_reading_menu_market_tv).performClick();
        assertTrue(MainScreensTest.waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast())));
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_progress_chapter_pre).performClick();
        MainScreensTest.idle(500);
        assertTrue(ReaderScreensTest.opened(reader, "第1章"));
        assertEquals("第一章 渡口", chapterTitle(reader));

        BookDirNewActivity dir = contents(reader, 1);
        ListView marks = (ListView) dir.findViewById(R.id.act_book_mark_note_lv);
        assertTrue(shownTexts(marks), shownTexts(marks).startsWith("第二章 河岸|第2章第09段"));
        tapRow(reader, dir, marks, 0);
        assertEquals("第二章 河岸", chapterTitle(reader));
        assertEquals(marked, page(reader));
    }

    /** A book left on a page, closed and opened again from the shelf, opens on that page. */
    @Test
    public void closedAndOpenedAgainFromTheShelfItOpensWhereItWasLeft() throws Exception {
        ActivityController<BookReadingActivityNew> first = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntent(RuntimeEnvironment.getApplication(), importBook(ferry("dusk")))).setup();
        MainScreensTest.idle(2000);
        assertTrue(ReaderScreensTest.opened(first.get(), ""));
        first.get().onKeyDown(KeyEvent.KEYCODE_MENU, null);
        first.get().findViewById(R.id.layout_reader_progress_chapter_next).performClick();
        MainScreensTest.idle(500);
        assertTrue(ReaderScreensTest.opened(first.get(), "第2章第01段"));
        turn(first.get(), true);
        String left = page(first.get());
        first.pause().stop().destroy();

        BookReadingActivityNew again = openFromTheShelf("dusk");
        assertEquals("第二章 河岸", chapterTitle(again));
        assertEquals(left, page(again));
    }

    /**
     * A package at the file's root whose chapters are 1.html to 12.html: 第2章 shows its own text
     * (the file lookup took the first name ending in "2.html", 12.html, ahead of 2.html itself).
     */
    @Test
    public void aChapterWhoseFileNameEndsAnotherChaptersOpensItsOwnText() throws Exception {
        String[] titles = new String[12], files = new String[12], bodies = new String[12];
        for (int c = 1; c <= 12; c++) {
            titles[c - 1] = "第" + c + "章";
            files[c - 1] = c + ".html";
            bodies[c - 1] = "<p>第" + c + "章的话。</p>";
        }
        BookReadingActivityNew reader = openImported(epub("twelve.epub", "content.opf", "", titles, files, bodies, ""));
        assertTrue(ReaderScreensTest.opened(reader, ""));
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_progress_chapter_next).performClick();
        MainScreensTest.idle(500);
        assertTrue(ReaderScreensTest.opened(reader, "第2章的话"));
        assertEquals("第2章", chapterTitle(reader));
        assertEquals("　　第2章的话。", page(reader));
    }

    /** A line break written the XHTML way, "<br />", starts a new line (the lines ran together). */
    @Test
    public void anXhtmlLineBreakStartsANewLine() throws Exception {
        BookReadingActivityNew reader = openImported(epub("lines.epub", "OEBPS/content.opf", "", new String[]{"第一章 信"},
                new String[]{"c1.xhtml"}, new String[]{"<p>见字如面。<br />一切都好。</p>"}, ""));
        assertEquals("　　见字如面。　　一切都好。", page(reader));
    }

    /**
     * An EPUB whose table of contents starts, as EPUB 2 files do, with the DOCTYPE that names its
     * DTD on the web opens at its first chapter (the parser went to fetch the DTD; offline the book
     * failed with 解析书籍信息出错 and showed no page).
     */
    @Test
    public void anEpubWhoseContentsNameTheirDtdOpens() throws Exception {
        BookReadingActivityNew reader = openImported(epub("night.epub", "OEBPS/content.opf",
                "<!DOCTYPE ncx PUBLIC \"-//NISO//DTD ncx 2005-1//EN\" \"http://www.daisy.org/z3986/2005/ncx-2005-1.dtd\">",
                new String[]{"第一章 夜航"}, new String[]{"c1.xhtml"}, new String[]{"<p>船在夜里开。</p>"}, ""));
        assertEquals("第一章 夜航", chapterTitle(reader));
        assertEquals("　　船在夜里开。", page(reader));
    }

    /** An EPUB page with a picture between two lines. */
    private static BookReadingActivityNew pageWithAPicture(String name) throws Exception {
        return openImported(epub(name + ".epub", "OEBPS/content.opf", "", new String[]{"第一章 船"},
                new String[]{"Text/c1.xhtml"}, new String[]{"<p>船来了。</p><p><img src=\"../Images/boat.png\" alt=\"\"/></p><p>人上船。</p>"},
                "Images/boat.png"));
    }

    /** A bookmark on a page with a picture: its card shows the page's words, not the picture's file path. */
    @Test
    public void aBookmarkOnAPageWithAPictureShowsOnlyItsWords() throws Exception {
        BookReadingActivityNew reader = pageWithAPicture("pier");
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_more_iv).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_book_reading_menu_market_tv).performClick();
        assertTrue(MainScreensTest.waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast())));
        String card = shownTexts(contents(reader, 1).findViewById(R.id.act_book_mark_note_lv));
        assertTrue(card, card.startsWith("第一章 船|船来了。人上船。|"));
    }

    /** 朗读 on a page with a picture reads the words around it, not the picture's file path (it said "../Images/boat.png"). */
    @Test
    public void readAloudPassesOverAPictureWithoutSayingItsPath() throws Exception {
        speechEngine();
        BookReadingActivityNew reader = pageWithAPicture("boat");
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_yunyin).performClick();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        MainScreensTest.idle(1000);
        String spoken = shadowOf(tts).getSpokenTextList().toString();
        assertTrue(spoken, spoken.contains("船来了。") && spoken.contains("人上船。") && !spoken.contains("boat.png"));
    }
}
