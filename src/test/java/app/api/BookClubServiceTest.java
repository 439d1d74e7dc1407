package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.exception.KeyedException;

import com.pelverix.model.BookClubCommentPage;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The book club's calls of the described requests: where they go, and how a reply that is not a
 * success reaches the task.
 */
@RunWith(RobolectricTestRunner.class)
public class BookClubServiceTest {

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
    public void commentPageIsReadFromTheServer() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"status\":200,\"data\":{}}"));
        BookClubCommentPage page = new BookClubService().getCommentPage(2);
        assertNotNull(page);
        RecordedRequest req = server.takeRequest();
        assertEquals("GET", req.getMethod());
        assertTrue(req.getPath(), req.getPath().startsWith("/get_book_club_comments?") && req.getPath().contains("pageIndex=2"));
    }

    @Test
    public void badStatusIsKeyedByTheEndpoint() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"status\":500,\"msg\":\"busy\"}"));
        try {
            new BookClubService().praiseComment("u1", "c1");
            fail();
        } catch (KeyedException e) {
            assertEquals("praise_book_club_comment", e.getKey());
            assertEquals("500:busy", e.getDetail());
        }
        assertEquals("POST", server.takeRequest().getMethod());
    }

    @Test
    public void replyWithoutDataIsAFailure() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"status\":200}"));
        try {
            new BookClubService().getCommentPage(1);
            fail();
        } catch (KeyedException e) {
            assertEquals("data empty", e.getDetail());
        }
    }
}
