/*
 * Runs the shelf tasks against the inherited backend and reads the shelf back through
 * BookGroupLoadTask as sorted lists of book ids. Adding an id the backend lacks returns the error
 * text as the task's result and shelves nothing. In the other test, two books go into new groups.
 * One group is then deleted while keeping its books, and the other together with its books. Only
 * the kept book comes back ungrouped.
 */
package com.pelverix.task;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.pelverix.activity.ScreenServer;
import com.pelverix.model.Book;
import com.pelverix.model.BookGroup;
import com.pelverix.task.specialbook.BookGroupLoadTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shelf's rules beside its screen job: books the server doesn't know, and deleting groups. */
@RunWith(RobolectricTestRunner.class)
public class BookShelfTasksTest extends ScreenServer {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void emptyShelf() throws Exception {
        // The database lives as long as the process, so books that earlier tests opened are removed.
        new DeleteBooksTask(ctx, null, shelf(0), false).call();
    }

    /**
     * Group 0 holds the shelved books that are in no group; the ids are sorted so that comparisons
     * don't depend on load order.
     */
    private List<String> shelf(int groupId) throws Exception {
        List<String> ids = new ArrayList<String>();
        for (Book b : (List<Book>) new BookGroupLoadTask(ctx, new BookGroup(groupId, "")).call()) {
            ids.add(b.getBookID());
        }
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void aBookIdTheServerDoesNotKnowGivesTheAppsMessage() throws Exception {
        // AddBookTask returns the failure message as its result instead of throwing.
        assertEquals("书籍信息获取失败", new AddBookTask(ctx, "9999", true).call());
        assertEquals(new ArrayList<String>(), shelf(0));
    }

    @Test
    public void deletingAGroupKeepsItsBooksUnlessAskedToDeleteThem() throws Exception {
        assertEquals("星河旅人添加成功", new AddBookTask(ctx, "1001", true).call());
        assertEquals("星辰之下添加成功", new AddBookTask(ctx, "1002", true).call());
        BookGroup keep = (BookGroup) new CreateBookGroupTask(ctx, new BookGroup("keep"), 1, Arrays.asList("1001")).call();
        BookGroup drop = (BookGroup) new CreateBookGroupTask(ctx, new BookGroup("drop"), 1, Arrays.asList("1002")).call();
        // Moving both books into groups leaves group 0 empty.
        assertEquals(new ArrayList<String>(), shelf(0));

        // With false, the group's book 1001 goes back to group 0; with true, 1002 is deleted along
        // with its group.
        new DeleteBooksTask(ctx, Arrays.asList(keep.getGroupId()), null, false).call();
        new DeleteBooksTask(ctx, Arrays.asList(drop.getGroupId()), null, true).call();
        assertEquals(Arrays.asList("1001"), shelf(0));
    }
}
