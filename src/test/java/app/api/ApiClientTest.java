/*
 * Robolectric tests that run BookApi against the test server from ServerBackedTest and check how
 * failures reach the caller. A failing status arrives as a KeyedException keyed by the endpoint
 * name, and an unreachable server as a KeyedException wrapping a RequestException. A third test
 * checks that ConfigManager sends urls of other hosts to the test server.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.exception.KeyedException;

import network.RequestException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The book client against the server stand-in: where its calls go and how failures reach the
 * caller.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest extends ServerBackedTest {

    @Test
    public void aFailedStatusIsKeyedByTheEndpointWithTheServersMessage() throws Exception {
        try {
            // Book 9999 is not on the server, so the call fails and never returns.
            new BookApi().getBookDetail("9999", null);
            fail();
        } catch (KeyedException e) {
            assertEquals("get_book_detail", e.getKey());
            // The detail joins the status code and the server's message.
            assertEquals("404:书籍不存在", e.getDetail());
        }
        // Exactly one request reached the endpoint, so the failure was not retried.
        assertEquals(1, server.data.count("/get_book_detail"));
    }

    @Test
    public void unreachableServerIsARequestException() throws Exception {
        // Stopping the server first makes the call fail in transport, not with a status.
        server.stop();
        try {
            new BookApi().getJingxuanTagInfoById("Man", "m");
            fail();
        } catch (KeyedException e) {
            assertTrue(e.getException() instanceof RequestException);
        }
    }

    @Test
    public void otherHostsAreSentToTheConfiguredServer() {
        // Only the scheme and host change; path and query stay as given.
        assertEquals(server.url() + "/ws/x?a=1", ConfigManager.resolveUrl("https://apis.map.example/ws/x?a=1"));
    }
}
