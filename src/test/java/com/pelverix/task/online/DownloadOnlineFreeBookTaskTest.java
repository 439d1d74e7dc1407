package com.pelverix.task.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.api.ConfigManager;

import com.pelverix.model.Book;
import com.pelverix.model.BookChapter;
import com.pelverix.util.PathUtil;

import commonutil.JsonUtil;

import java.io.File;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Online chapters: the list and each free chapter come from the server once and are then read
 * from the book's cache, so a book already opened reads offline.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadOnlineFreeBookTaskTest {

    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        ConfigManager.setServerUrl(server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        ConfigManager.setServerUrl(null);
        server.shutdown();
    }

    private static String list(String chapters) {
        return "{\"status\":200,\"data\":{\"count\":3,\"chapters\":[" + chapters + "]}}";
    }

    @Test
    public void chapterListDropsVolumesAndIsReadFromTheCacheAfterwards() throws Exception {
        server.enqueue(new MockResponse().setBody(list("{\"id\":\"v1\",\"name\":\"Volume\",\"type\":1},"
                + "{\"id\":\"c1\",\"name\":\"One\",\"type\":2},{\"id\":\"c2\",\"name\":\"Two\",\"type\":2}")));

        List<BookChapter> first = DownloadOnlineFreeBookTask.getAndSaveChapterInfoList("b1");
        server.shutdown();
        List<BookChapter> again = DownloadOnlineFreeBookTask.getAndSaveChapterInfoList("b1");

        for (List<BookChapter> l : java.util.Arrays.asList(first, again)) {
            assertEquals(2, l.size());
            assertEquals("c1", l.get(0).getId());
            assertEquals("b1", l.get(1).getBookId());
        }
    }

    @Test
    public void emptyChapterListFailsAndLeavesNoCache() throws Exception {
        server.enqueue(new MockResponse().setBody(list("")));
        try {
            DownloadOnlineFreeBookTask.getAndSaveChapterInfoList("b2");
            fail();
        } catch (Exception e) {
            assertEquals("获取章节列表失败！", e.getMessage());
        }
        assertFalse(new File(PathUtil.getChapterInfoListPath("b2")).exists());
    }

    private static BookChapter chapter(String id) {
        return JsonUtil.getGson().fromJson("{\"id\":\"" + id + "\",\"name\":\"" + id + "\"}", BookChapter.class);
    }

    private static MockResponse content(String id, String text) {
        return new MockResponse().setBody("{\"status\":\"1\",\"returnJSON\":{\"chapterId\":\"" + id + "\",\"content\":\"" + text + "\"}}");
    }

    @Test
    public void freeChapterIsFetchedOnceThenReadFromTheCacheButShortTextIsNotKept() throws Exception {
        Book book = new Book();
        book.setBookID("b3");
        book.setBookFormat("online");
        BookChapter full = chapter("c1");
        BookChapter shortOne = chapter("c2");
        server.enqueue(content("c1", "The carriage left at dawn, and nobody waved."));
        server.enqueue(content("c2", "Too short."));

        assertEquals("The carriage left at dawn, and nobody waved.",
                DownloadOnlineFreeBookTask.getAndSaveChapterContentStr(full, book, 0, null).getContent());
        assertEquals("Too short.", DownloadOnlineFreeBookTask.getAndSaveChapterContentStr(shortOne, book, 1, null).getContent());
        assertTrue(server.takeRequest().getPath().endsWith("/User/FindChapterContent"));
        server.shutdown();

        assertEquals("The carriage left at dawn, and nobody waved.",
                DownloadOnlineFreeBookTask.getAndSaveChapterContentStr(full, book, 0, null).getContent());
        assertFalse(new File(PathUtil.getOnlineDatPath("b3", "c2")).exists());
    }
}
