package app.reader;

import static org.junit.Assert.assertEquals;

import app.api.ConfigManager;

import com.pelverix.core.ReadRecord;
import com.pelverix.model.Book;
import com.pelverix.model.CartoonPage;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Comics: the chapter list and the current chapter's pictures come from the server, and the
 * pages know their place in the chapter.
 */
@RunWith(RobolectricTestRunner.class)
public class ChapterLoaderTest {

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

    @Test
    public void comicOpensAtTheSavedChapterWithItsPages() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"status\":200,\"data\":{\"count\":2,\"chapters\":["
                + "{\"id\":\"k1\",\"name\":\"One\",\"type\":2},{\"id\":\"k2\",\"name\":\"Two\",\"type\":2}]}}"));
        server.enqueue(new MockResponse().setBody("{\"status\":\"1\",\"returnJSON\":{\"chapterId\":\"k2\",\"imgs\":["
                + "{\"url\":\"https://img.example/k2/1.jpg\",\"width\":600,\"height\":900},"
                + "{\"url\":\"https://img.example/k2/2.jpg\",\"width\":600,\"height\":900}]}}"));
        server.enqueue(new MockResponse().setBody("jpeg1"));
        server.enqueue(new MockResponse().setBody("jpeg2"));
        Book book = new Book();
        book.setBookID("m1");
        book.setBookFormat("cartoon");
        ReadRecord record = ReadRecord.newRecord("m1");
        record.setChapterIndex(1);

        ChapterLoader loader = new ChapterLoader(record, book, null);
        loader.load();

        assertEquals(2, loader.getChapterCount());
        List<CartoonPage> pages = loader.getCurrentPages();
        assertEquals(2, pages.size());
        assertEquals("https://img.example/k2/2.jpg", pages.get(1).getUrl());
        assertEquals(1, pages.get(1).getChapterIndex());
        assertEquals(1, pages.get(1).getPageIndex());
        assertEquals(2, pages.get(1).getPageSize());
    }
}
