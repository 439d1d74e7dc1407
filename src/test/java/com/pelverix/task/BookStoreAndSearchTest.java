package com.pelverix.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.api.ConfigManager;

import com.pelverix.model.BookTag2;
import com.pelverix.model.HomePageData2;
import com.pelverix.model.SearchResult;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The book store's channel page and the keyword search, as their screens load them. */
@RunWith(RobolectricTestRunner.class)
public class BookStoreAndSearchTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private final Map<String, String> replies = new HashMap<String, String>();

    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                for (Map.Entry<String, String> e : replies.entrySet()) {
                    if (request.getPath().startsWith(e.getKey())) {
                        return new MockResponse().setBody(e.getValue());
                    }
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        ConfigManager.setServerUrl(server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        ConfigManager.setServerUrl(null);
        server.shutdown();
    }

    @Test
    public void storeChannelCardsCountDownFromTheServerTime() throws Exception {
        replies.put("/get_jingxuan_tag_info", "{\"status\":200,\"t\":\"2024-05-01 10:00:00\",\"data\":{\"bookTags\":"
                + "[{\"id\":\"7\",\"name\":\"Hot\",\"expire\":\"2024-05-01 10:00:30\",\"books\":[{\"id\":\"b1\",\"title\":\"Dune\"}]}]}}");
        HomePageData2 page = (HomePageData2) new LoadBookListTask(ctx, 3, 1, 0).call();
        BookTag2 tag = page.getBookTags().get(0);
        assertEquals("Hot", tag.getName());
        assertEquals("Dune", tag.getBooks().get(0).getTitle());
        assertEquals(30000, tag.getResidualTime());
        String path = server.takeRequest().getPath();
        assertTrue(path, path.contains("TagId=3"));
    }

    @Test
    public void searchReturnsTheKeywordsBooksWithItsRecommendations() throws Exception {
        replies.put("/get_books_by_key_words", "{\"status\":200,\"data\":{\"isEnd\":true,\"books\":[{\"id\":\"b9\",\"title\":\"Dune\"}]}}");
        replies.put("/book_search_recommend_bookd", "{\"status\":200,\"data\":{\"books\":[{\"id\":\"b2\",\"title\":\"Emma\"}]}}");
        BookInfoTask task = new BookInfoTask(ctx, "dune", 1);
        SearchResult result = (SearchResult) task.call();
        assertTrue(result.isEnd());
        assertEquals("Dune", result.getBooks().get(0).getTitle());
        assertEquals("Emma", task.getDetail().getBooks().get(0).getTitle());
        String path = server.takeRequest().getPath();
        assertTrue(path, path.contains("Key=dune") && path.contains("PageIndex=1"));
    }

    @Test
    public void searchStillAnswersWhenTheRecommendationsFail() throws Exception {
        replies.put("/get_books_by_key_words", "{\"status\":200,\"data\":{\"books\":[{\"id\":\"b9\",\"title\":\"Dune\"}]}}");
        BookInfoTask task = new BookInfoTask(ctx, "dune", 1);
        SearchResult result = (SearchResult) task.call();
        assertEquals("b9", result.getBooks().get(0).getId());
        assertNull(task.getDetail());
    }
}
