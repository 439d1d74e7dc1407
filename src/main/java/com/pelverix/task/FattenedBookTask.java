package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookFeedDao;

/**
 * A fattened book that is opened leaves the feed pool: its feed row is deleted. The result is the
 * number of rows deleted.
 */
public class FattenedBookTask extends BaseRoboAsyncTask {

    @Inject
    BookFeedDao bookFeedDao;

    private final String bookId;

    public FattenedBookTask(Context context, String bookId) {
        super(context);
        this.bookId = bookId;
    }

    @Override
    protected Object run() throws Exception {
        return bookFeedDao.deleteById(bookId);
    }

    @Override
    protected void onSuccess(Object count) throws Exception {
        onSuccess((Integer) count);
    }

    protected void onSuccess(Integer count) throws Exception {
        super.onSuccess(count);
    }
}
