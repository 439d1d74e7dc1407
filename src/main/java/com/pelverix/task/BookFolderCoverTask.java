package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;

/**
 * Builds a shelf group's cover at the given width, as GroupCoverTask does, for the search list.
 */
public class BookFolderCoverTask extends BaseRoboAsyncTask {

    @Inject
    BookDao bookDao;

    private final int groupId;
    private final int width;

    public BookFolderCoverTask(Context context, int groupId, int width) {
        super(context);
        this.groupId = groupId;
        this.width = width;
    }

    @Override
    protected Object run() throws Exception {
        return GroupCoverTask.buildCover(bookDao, groupId, width);
    }

    public int getGroupId() {
        return groupId;
    }
}
