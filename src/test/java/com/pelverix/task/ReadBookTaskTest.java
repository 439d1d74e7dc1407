package com.pelverix.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.api.BookApi;
import app.api.ConfigManager;
import app.api.ServerBackedTest;
import app.reader.PageBuilder;
import app.reader.Showable;

import com.pelverix.model.Book;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Opening a book as the reading screen does: an online book or a downloaded file book goes
 * through ReadBookTask, which picks the loader and loads the first chapter (the imported TXT, EPUB
 * and UMD books are opened from the reader's screen in ReaderScreensTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ReadBookTaskTest extends ServerBackedTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
    }

    private static String text(PageBuilder reader) {
        StringBuilder sb = new StringBuilder();
        for (Showable s : reader.getCurrentShowables()) {
            sb.append(s.getContent()).append('\n');
        }
        return sb.toString();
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
