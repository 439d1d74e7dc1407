package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;

import app.umd.UmdParserTest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Local EPUB and UMD books: imported through the shelf's file browser or opened
 * from another app, searched, paged back over a chapter's edge, their contents and covers;
 * against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalEpubUmdScreensTest extends ScreenServer {

    @Before
    public void newInstall() {
        noBooksKept();
        AppPreferences.setHobbySelected2(true, "test");
        MainScreensTest.grantStorage();
        // The app's folders, as the first run makes them once storage is granted.
        PathUtil.mkAllDirs();
    }

    private static String chapterTitle(BookReadingActivityNew reader) {
        return ((TextView) reader.findViewById(R.id.layout_reader_progress_chapter_title)).getText().toString();
    }

    private static BookReadingActivityNew umdFromTheShelf() throws Exception {
        return UmdReadingScreensTest.openFromShelf(UmdReadingScreensTest.importedThroughTheFileBrowser(UmdReadingScreensTest.umd("fog.umd")), "fog");
    }

    /** 全文搜索 for the word: the hits it lists; the first tapped and handed back to the reader. */
    private static String searchAndOpen(BookReadingActivityNew reader, String word) throws Exception {
        BookReadSearchActivity search = openFullTextSearch(reader);
        typeAndPressTheKeyboardsKey((TextView) search.findViewById(R.id.layout_actionbar_search_edittext), word);
        ListView hits = (ListView) search.findViewById(R.id.layout_reader_search_lv);
        assertTrue(idleUntil(() -> hits.getAdapter().getCount() > 0));
        String shown = rows(hits);
        hits.performItemClick(null, hits.getHeaderViewsCount(), 0);
        shadowOf(reader).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        MainScreensTest.idle(3000);
        assertTrue(ReaderScreensTest.opened(reader, ""));
        return shown;
    }

    /** An EPUB's package with the manifest's and spine's entries, its contents' navMap and its files, under books/. */
    static File epub(String name, String metadata, String manifest, String spine, String navMap, String[][] files,
                             String picture) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "books/" + name);
        file.getParentFile().mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        String[][] entries = {
                {"META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>"},
                {"OEBPS/content.opf", "<package><metadata>" + metadata + "</metadata><manifest>"
                        + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>" + manifest
                        + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>"},
                {"OEBPS/toc.ncx", "<ncx><navMap>" + navMap + "</navMap></ncx>"}};
        for (String[] e : entries) {
            zip.putNextEntry(new ZipEntry(e[0]));
            zip.write(e[1].getBytes("UTF-8"));
        }
        for (String[] e : files) {
            zip.putNextEntry(new ZipEntry("OEBPS/" + e[0]));
            zip.write(e[1].getBytes("UTF-8"));
        }
        if (!picture.isEmpty()) {
            zip.putNextEntry(new ZipEntry("OEBPS/" + picture));
            zip.write(picture());
        }
        zip.close();
        return file;
    }

    static String navPoint(String title, String src) {
        return "<navPoint><navLabel><text>" + title + "</text></navLabel><content src=\"" + src + "\"/></navPoint>";
    }

    /** A 60 x 80 PNG of random dots: some 14 KB, as a cover is (the shelf takes a cover of 1 KB or less for a broken one). */
    private static byte[] picture() throws Exception {
        BufferedImage image = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(3);
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 80; y++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** 全文搜索 in an EPUB: its hit shows the found words, and tapped opens the reader at its chapter's page. */
    @Test
    public void aSearchHitInAnEpubOpensItsPage() throws Exception {
        UmdReadingScreensTest.importedThroughTheFileBrowser(EpubReadingScreensTest.ferry("seek"));
        BookReadingActivityNew reader = EpubReadingScreensTest.openFromTheShelf("seek");
        String hits = searchAndOpen(reader, "第2章第40段");
        assertTrue(hits, hits.contains("第2章第40段，河上的雾"));
        assertEquals("第二章 河岸", chapterTitle(reader));
        assertTrue(page(reader), page(reader).contains("第2章第40段"));
    }

    /** 全文搜索 in a UMD book: its hit tapped opens the reader at its chapter's page. */
    @Test
    public void aSearchHitInAUmdBookOpensItsPage() throws Exception {
        BookReadingActivityNew reader = umdFromTheShelf();
        String hits = searchAndOpen(reader, "本章结尾2");
        assertTrue(hits, hits.contains("本章结尾2"));
        assertEquals("第二章 灯塔", chapterTitle(reader));
        assertTrue(page(reader), page(reader).endsWith("本章结尾2"));
    }

    /** A page turned back from a UMD chapter's first page shows the end of the chapter before. */
    @Test
    public void aUmdPageTurnedBackFromAChaptersStartShowsTheEndOfTheOneBefore() throws Exception {
        BookReadingActivityNew reader = umdFromTheShelf();
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_progress_chapter_next).performClick();
        MainScreensTest.idle(3000);
        assertTrue(ReaderScreensTest.opened(reader, "本章开头2"));
        assertEquals("第二章 灯塔", chapterTitle(reader));
        EpubReadingScreensTest.turn(reader, false);
        assertEquals("第一章 雾港", chapterTitle(reader));
        assertTrue(page(reader), page(reader).endsWith("本章结尾1"));
    }

    /** 目录 shows the chapter being read in the marked colour, the others in the plain one. */
    @Test
    public void theContentsMarkTheChapterBeingRead() throws Exception {
        BookReadingActivityNew reader = umdFromTheShelf();
        BookDirNewActivity dir = ReaderSideScreensTest.contents(reader);
        ListView list = (ListView) dir.findViewById(R.id.act_book_dir_list_lv);
        assertTrue(rows(list), idleUntil(() -> rows(list).endsWith("第三章 归帆|")));
        list.performItemClick(null, list.getHeaderViewsCount() + 2, 0);
        shadowOf(reader).receiveResult(dir.getIntent(), shadowOf(dir).getResultCode(), shadowOf(dir).getResultIntent());
        MainScreensTest.idle(3000);
        assertTrue(ReaderScreensTest.opened(reader, "本章开头3"));

        ListView again = (ListView) ReaderSideScreensTest.contents(reader).findViewById(R.id.act_book_dir_list_lv);
        assertTrue(rows(again), idleUntil(() -> rows(again).endsWith("第三章 归帆|")));
        StringBuilder colours = new StringBuilder();
        for (int i = 0; i < again.getAdapter().getCount(); i++) {
            // The list's first row is its pull-to-refresh header.
            TextView name = (TextView) again.getAdapter().getView(i, null, again).findViewById(R.id.item_chapter_info_tv);
            if (name == null) {
                continue;
            }
            colours.append(name.getText()).append(name.getCurrentTextColor() == reader.getResources().getColor(R.color.col_529bff) ? "*|" : "|");
        }
        assertEquals("第一章 雾港|第二章 灯塔|第三章 归帆*|", colours.toString());
    }

    /**
     * An EPUB whose three chapters are parts of one file, each from its heading's anchor: each
     * page shows its own part, and 目录 lists them by their titles.
     */
    @Test
    public void chaptersThatAreAnchoredPartsOfOneFileReadEachItsOwnPart() throws Exception {
        File file = epub("parts.epub", "", "<item id=\"a\" href=\"all.xhtml\" media-type=\"application/xhtml+xml\"/>", "<itemref idref=\"a\"/>",
                navPoint("第一节 早", "all.xhtml#s1") + navPoint("第二节 午", "all.xhtml#s2") + navPoint("第三节 晚", "all.xhtml#s3"),
                new String[][]{{"all.xhtml", "<html><body><h2 id=\"s1\">第一节 早</h2><p>早上出门。</p>"
                        + "<h2 id=\"s2\">第二节 午</h2><p>中午吃饭。</p><h2 id=\"s3\">第三节 晚</h2><p>晚上回家。</p></body></html>"}}, "");
        BookReadingActivityNew reader = openImported(file);
        assertTrue(ReaderScreensTest.opened(reader, ""));
        assertEquals("　　第一节 早　　早上出门。", page(reader));
        ReaderScreensTest.tapNextPage(reader);
        assertEquals("第二节 午", chapterTitle(reader));
        assertEquals("　　第二节 午　　中午吃饭。", page(reader));
        ListView list = (ListView) ReaderSideScreensTest.contents(reader).findViewById(R.id.act_book_dir_list_lv);
        assertTrue(rows(list), idleUntil(() -> rows(list).endsWith("第一节 早||第二节 午||第三节 晚|")));
    }

    /** Whether the shelf shows the book's own 60 x 80 picture as its cover once the book was read (not the type's placeholder). */
    private static boolean itsPictureShowsOnTheShelf(File file, String title) throws Exception {
        assertTrue(ReaderScreensTest.opened(openImported(file), ""));
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        assertTrue(MainScreensTest.waitFor(() -> LocalReadingScreensTest.shelfRow(main, title) != null));
        return idleUntil(() -> {
            Drawable cover = ((ImageView) LocalReadingScreensTest.shelfRow(main, title).findViewById(R.id.item_book_shelf_iv)).getDrawable();
            return cover != null && shadowOf(cover).getCreatedFromResId() == -1 && cover.getIntrinsicWidth() == 60;
        });
    }

    /** An EPUB that names its cover picture in its package shows that picture on the shelf once read. */
    @Test
    public void anEpubsCoverPictureShowsOnTheShelf() throws Exception {
        assertTrue(itsPictureShowsOnTheShelf(epub("cover.epub", "<meta name=\"cover\" content=\"cover\"/>",
                "<item id=\"cover\" href=\"Images/cover.png\" media-type=\"image/png\"/><item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/>",
                "<itemref idref=\"c1\"/>", navPoint("第一章 船", "c1.xhtml"), new String[][]{{"c1.xhtml", "<html><body><p>船来了。</p></body></html>"}},
                "Images/cover.png"), "cover"));
    }

    /** A UMD book's cover record shows on the shelf once read, under the title the file gives. */
    @Test
    public void aUmdBooksCoverShowsOnTheShelf() throws Exception {
        byte[] png = picture();
        File file = new File(Environment.getExternalStorageDirectory(), "books/cover.umd");
        file.getParentFile().mkdirs();
        UmdParserTest.Umd umd = new UmdParserTest.Umd().start(1).text(2, "雾港纪事").text(3, "林岚").offsets(0)
                .titles("第一章 雾港").block("第一章 雾港\u2029本章开头1\u2029");
        // The cover record (0x82, a JPEG or PNG), before the header's end.
        umd.b('#', 0x82, 0, 1, 10, 1).i32(99).b('$').i32(99).i32(png.length + 9);
        for (byte b : png) {
            umd.b(b & 0xff);
        }
        assertTrue(itsPictureShowsOnTheShelf(umd.end().save(file), "雾港纪事"));
    }

    /** An EPUB opened from another app (a file manager's 打开方式) is imported and opens in the reader at its first chapter. */
    @Test
    public void anEpubOpenedFromAnotherAppOpensInTheReader() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(EpubReadingScreensTest.ferry("other")), "application/epub+zip");
        OpenInActivity open = MainScreensTest.start(OpenInActivity.class, view);
        assertTrue(MainScreensTest.waitFor(() -> open.isFinishing()));
        MainActivity main = MainScreensTest.start(MainActivity.class, MainScreensTest.next(open));
        assertTrue(idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null));
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class, MainScreensTest.next(main)).setup().get();
        MainScreensTest.idle(3000);
        assertTrue(ReaderScreensTest.opened(reader, "第1章第01段"));
        assertEquals("第一章 渡口", chapterTitle(reader));
        assertTrue(page(reader), page(reader).startsWith("　　第一章 渡口　　第1章第01段"));
        assertTrue(MainScreensTest.shelfTitles().contains("other.epub"));
    }
}
