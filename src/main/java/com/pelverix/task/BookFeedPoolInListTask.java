package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookFeedDao;

/**
 * Loads the books in the feed pool, each with its shelf book attached.
 */
public class BookFeedPoolInListTask extends BaseRoboAsyncTask {

    @Inject
    BookFeedDao bookFeedDao;

    public BookFeedPoolInListTask(Context context) {
        super(context);
    }

    @Override
    protected Object run() throws Exception {
        return bookFeedDao.queryPoolIn();
    }
}
