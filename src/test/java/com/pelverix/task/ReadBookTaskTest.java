package com.pelverix.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.api.BookApi;
import app.api.ConfigManager;
import app.reader.PageBuilder;
import app.reader.Showable;
import app.umd.UmdParserTest;

import com.pelverix.model.Book;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AppServer;

/**
 * Opening a book as the reading screen does: an imported file (TXT, EPUB, UMD) or an online book
 * goes through ReadBookTask, which picks the loader and loads the first chapter.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadBookTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = AppServer.start();
        ConfigManager.setServerUrl(server.url());
    }

    @After
    public void tearDown() throws Exception {
        ConfigManager.setServerUrl(null);
        server.stop();
    }

    /** The file as the shelf's import makes a book of it, opened in download mode. */
    private PageBuilder open(File file) throws Exception {
        Book book = BookImportHelper.createBookFromFile(file);
        BookImportHelper.applyFileInfo(file.getPath(), file.getName(), book);
        return new ReadBookTask(context, book, null, null, true).loadInBackground();
    }

    private static String text(PageBuilder reader) {
        StringBuilder sb = new StringBuilder();
        for (Showable s : reader.getCurrentShowables()) {
            sb.append(s.getContent()).append('\n');
        }
        return sb.toString();
    }

    private File write(String name, byte[] data) throws Exception {
        File f = new File(tmp.getRoot(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f;
    }

    @Test
    public void importedTxtOpensAtItsText() throws Exception {
        PageBuilder reader = open(write("story.txt", "第一章 出发\n清晨的雾还没有散去。\n".getBytes("UTF-8")));
        assertEquals(1, reader.getChapterCount());
        assertTrue(text(reader), text(reader).contains("清晨的雾还没有散去。"));
    }

    @Test
    public void importedEpubOpensAtItsFirstChapter() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        String[][] entries = {
            {"mimetype", "application/epub+zip"},
            {"META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"},
            {"OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" version=\"2.0\">"
                    + "<metadata><dc:title>Fog</dc:title></metadata><manifest>"
                    + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                    + "<item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"c2\" href=\"c2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                    + "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>"},
            {"OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap>"
                    + "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>One</text></navLabel><content src=\"c1.xhtml\"/></navPoint>"
                    + "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>Two</text></navLabel><content src=\"c2.xhtml\"/></navPoint>"
                    + "</navMap></ncx>"},
            {"OEBPS/c1.xhtml", "<html><body><h1>One</h1><p>The fog lifted.</p></body></html>"},
            {"OEBPS/c2.xhtml", "<html><body><h1>Two</h1><p>Night fell.</p></body></html>"},
        };
        for (String[] e : entries) {
            zip.putNextEntry(new ZipEntry(e[0]));
            zip.write(e[1].getBytes("UTF-8"));
            zip.closeEntry();
        }
        zip.close();

        PageBuilder reader = open(write("fog.epub", bytes.toByteArray()));
        assertEquals(2, reader.getChapterCount());
        assertEquals("One", reader.getChapterTitle(0));
        assertTrue(text(reader), text(reader).contains("The fog lifted."));
        assertTrue(text(reader), !text(reader).contains("Night fell."));
    }

    @Test
    public void importedUmdOpensAtItsFirstChapter() throws Exception {
        UmdParserTest.Umd umd = new UmdParserTest.Umd().start(1).text(2, "Rain").text(3, "Lu")
                .offsets(0, 9).titles("One", "Two").block("It rains.Sun.").end();
        PageBuilder reader = open(umd.save(new File(tmp.getRoot(), "rain.umd")));
        assertEquals(2, reader.getChapterCount());
        assertEquals("Rain", reader.getBook().getBookTitle());
        assertTrue(text(reader), text(reader).contains("It rains."));
        assertTrue(text(reader), !text(reader).contains("Sun."));
    }

    @Test
    public void onlineBookOpensAtItsFirstChapterFromTheServer() throws Exception {
        Book book = new Book();
        book.setBookID("1001");
        book.setBookTitle("星河旅人");
        book.setBookFormat("online");

        PageBuilder reader = new ReadBookTask(context, book, null, 0, 0).loadInBackground();

        assertEquals(3, reader.getChapterCount());
        assertTrue(text(reader), text(reader).contains("林舟醒来时，货船正穿过一片安静的星云。"));
        assertTrue(server.data.calls.contains("POST /GoodBooks/WebApi/User/FindChapterContent"));
    }

    @Test
    public void fileBookDownloadsEncryptedAndOpensThroughItsKey() throws Exception {
        // as at the app's start, the configs (with the key secret) come first
        ConfigManager.refreshConfigs(context);
        Book book = new BookApi().getBookDetail("1006", null).getBook();
        BookDownloadTask download = new BookDownloadTask();
        download.getParams().put("data", book);

        Book saved = (Book) download.doInBackground();
        PageBuilder reader = new ReadBookTask(context, saved, null, null, true).loadInBackground();

        assertTrue(text(reader), text(reader).contains("古城的城门每天清晨打开"));
        assertEquals(1, server.data.count("/get_book_download_key"));
        assertEquals(1, server.data.count("/GoodBooks/book/1006.etxt"));
    }
}
