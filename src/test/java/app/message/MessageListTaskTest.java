package app.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.api.ConfigManager;

import com.pelverix.model.MessageItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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

/** The message centre: both server lists merged newest first, and messages marked handled. */
@RunWith(RobolectricTestRunner.class)
public class MessageListTaskTest {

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
                return new MockResponse().setResponseCode(500);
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

    private static String list(String id, String date) {
        return "{\"status\":200,\"data\":{\"msgs\":[{\"id\":\"" + id + "\",\"title\":\"t\",\"dateTime\":\"" + date + "\"}]}}";
    }

    private List<String> load() throws Exception {
        List<String> ids = new ArrayList<String>();
        for (Object m : (List<?>) new MessageListTask(ctx, false).call()) {
            ids.add(((MessageItem) m).getId());
        }
        return ids;
    }

    @Test
    public void bothListsAreMergedNewestFirst() throws Exception {
        replies.put("/get_message_list_c", list("c1", "2024-01-05 08:00:00"));
        replies.put("/get_message_list_u", list("u1", "2024-03-01 08:00:00"));
        assertEquals(java.util.Arrays.asList("u1", "c1"), load());
    }

    @Test
    public void oneFailingListLeavesTheOther() throws Exception {
        replies.put("/get_message_list_u", list("u1", "2024-03-01 08:00:00"));
        assertEquals(java.util.Arrays.asList("u1"), load());
    }

    @Test
    public void handledMarksAreKeptPerMessage() {
        MessageListTask.markHandled("m1:::m2", "readed");
        MessageListTask.markHandled("m3", "delete");
        assertTrue(MessageListTask.isRead("m2") && MessageListTask.isDeleted("m3"));
        assertFalse(MessageListTask.isRead("m3") || MessageListTask.isHandled("m1:::m2"));
        assertTrue(HandledMessageStore.isHandled("m1") && HandledMessageStore.isHandled("m3"));
    }
}
