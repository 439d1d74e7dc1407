package com.pelverix.task;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.api.ConfigManager;

import com.pelverix.model.Book;
import com.pelverix.model.BookGroup;
import com.pelverix.task.specialbook.BookGroupLoadTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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

/** The bookshelf: books added from the store show on the shelf, deleted ones and groups go. */
@RunWith(RobolectricTestRunner.class)
public class BookShelfTasksTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private MockWebServer server;

    private volatile String storeReply;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // Answers by path: the app's own start tasks may call the server too.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().startsWith("/get_book_infos")
                        ? new MockResponse().setBody(storeReply) : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        ConfigManager.setServerUrl(server.url("/").toString());
        // The database lives as long as the process, so books that earlier tests opened are removed.
        new DeleteBooksTask(ctx, null, shelf(0), false).call();
    }

    @After
    public void tearDown() throws Exception {
        ConfigManager.setServerUrl(null);
        server.shutdown();
    }

    private List<String> shelf(int groupId) throws Exception {
        List<String> ids = new ArrayList<String>();
        for (Book b : (List<Book>) new BookGroupLoadTask(ctx, new BookGroup(groupId, "")).call()) {
            ids.add(b.getBookID());
        }
        Collections.sort(ids);
        return ids;
    }

    private void addFromStore(String id, String title) throws Exception {
        storeReply = "{\"status\":200,\"data\":{\"books\":[{\"id\":\"" + id
                + "\",\"title\":\"" + title + "\",\"author\":\"A\"}]}}";
        assertEquals(title + "添加成功", new AddBookTask(ctx, id, true).call());
    }

    @Test
    public void bookAddedFromTheStoreIsOnTheShelfUntilDeleted() throws Exception {
        addFromStore("b1", "Dune");
        assertEquals(Arrays.asList("b1"), shelf(0));

        new DeleteBooksTask(ctx, null, Arrays.asList("b1"), false).call();
        assertEquals(new ArrayList<String>(), shelf(0));
    }

    @Test
    public void deletingAGroupKeepsItsBooksUnlessAskedToDeleteThem() throws Exception {
        addFromStore("b1", "Dune");
        addFromStore("b2", "Emma");
        BookGroup keep = (BookGroup) new CreateBookGroupTask(ctx, new BookGroup("keep"), 1, Arrays.asList("b1")).call();
        BookGroup drop = (BookGroup) new CreateBookGroupTask(ctx, new BookGroup("drop"), 1, Arrays.asList("b2")).call();
        assertEquals(new ArrayList<String>(), shelf(0));

        new DeleteBooksTask(ctx, Arrays.asList(keep.getGroupId()), null, false).call();
        new DeleteBooksTask(ctx, Arrays.asList(drop.getGroupId()), null, true).call();
        assertEquals(Arrays.asList("b1"), shelf(0));
    }
}
