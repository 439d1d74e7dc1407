package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookFeedDao;
import com.pelverix.model.BookFeed;

import java.util.List;

/**
 * Reloads every feed row and with it the feed cache that the shelf reads.
 */
public class BookFeedAllListTask extends BaseRoboAsyncTask<List<BookFeed>> {

    @Inject
    BookFeedDao bookFeedDao;

    public BookFeedAllListTask(Context context) {
        super(context);
    }

    @Override
    protected List<BookFeed> run() throws Exception {
        return bookFeedDao.queryAll();
    }
}
