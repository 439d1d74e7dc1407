package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.exception.KeyedException;

import commonutil.DateUtil2;

import network.HttpErrorException;
import network.RequestException;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The book client's form calls against a local server: where they go and how failures reach the
 * caller.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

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
    public void myBooksPostsTheFormToTheConfiguredServer() throws Exception {
        server.enqueue(new MockResponse().setBody("0"));
        assertNull(new BookApi().getMyBooksByType("u1", "pw", 2, 1));
        RecordedRequest req = server.takeRequest();
        assertEquals("POST", req.getMethod());
        assertEquals("/GoodBooks/GetMyBooks", req.getPath());
        String form = req.getBody().readUtf8();
        assertTrue(form, form.contains("BookStore_uID=u1") && form.contains("pageNumber=2"));
    }

    @Test
    public void httpErrorIsKeyedByTheEndpoint() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        try {
            new BookApi().getMyBooksByType("u1", "pw", 1, 1);
            fail();
        } catch (KeyedException e) {
            assertEquals("GetMyBooks", e.getKey());
            assertEquals(500, ((HttpErrorException) e.getException()).getResponseCode());
        }
    }

    @Test
    public void unparsableBodyIsADataConvertFailure() throws Exception {
        server.enqueue(new MockResponse().setBody("{not json"));
        try {
            new BookApi().getMyBooksByType("u1", "pw", 1, 1);
            fail();
        } catch (KeyedException e) {
            assertEquals("data convert exception", e.getDetail());
        }
    }

    @Test
    public void unreachableServerIsARequestException() throws Exception {
        server.shutdown();
        try {
            new BookApi().getMyBooksByType("u1", "pw", 1, 1);
            fail();
        } catch (KeyedException e) {
            assertTrue(e.getException() instanceof RequestException);
        }
    }

    @Test
    public void otherHostsAreSentToTheConfiguredServer() {
        assertEquals(server.url("/ws/x?a=1").toString(),
                ConfigManager.resolveUrl("https://apis.map.example/ws/x?a=1"));
    }

    @Test
    public void dayFormatIgnoresTheTimeOfDay() {
        long morning = DateUtil2.getMillonsByDateStr("2024-03-05 08:00:00", "yyyy-MM-dd HH:mm:ss");
        long evening = DateUtil2.getMillonsByDateStr("2024-03-05 23:59:00", "yyyy-MM-dd HH:mm:ss");
        assertEquals("2024-03-05", DateUtil2.formatDate(morning));
        assertEquals(DateUtil2.formatDate(morning), DateUtil2.formatDate(evening));
        assertEquals(morning - 8 * 3600000L, DateUtil2.getMillonsByDateStr("2024-03-05 08:00:00"));
    }
}
