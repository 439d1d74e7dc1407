package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookGroupDao;
import com.pelverix.model.BookGroup;

/**
 * Opens a book bag on the shelf: the group with the bag's tag id, created under the bag's name
 * when the shelf has none yet.
 */
public class OpenBagTask extends BaseRoboAsyncTask<BookGroup> {

    @Inject
    BookGroupDao bookGroupDao;

    private final String bagId;
    private final String bagName;

    public OpenBagTask(Context context, String bagId, String bagName) {
        super(context);
        this.bagId = bagId;
        this.bagName = bagName;
    }

    @Override
    protected BookGroup run() throws Exception {
        BookGroup group = bookGroupDao.getBookGroupByTagId(bagId);
        if (group != null) {
            return group;
        }
        group = new BookGroup();
        group.setGroupName(bagName);
        group.setTagId(bagId);
        return bookGroupDao.createOrUpdateBookGroup(group);
    }
}
