/*
 * Reads the feed row first and queries the shelf book only when a feed exists. The Object
 * onSuccess casts the result to BookFeed and forwards it to a typed overload that subclasses can
 * override.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.db.BookFeedDao;
import com.pelverix.model.BookFeed;

/**
 * Loads a book's stored feed (养肥) settings, with its shelf book; null when the book has none.
 */
public class LoadBookTask2 extends BaseRoboAsyncTask {

    @Inject
    BookFeedDao bookFeedDao;

    @Inject
    BookDao bookDao;

    private final String bookId;

    public LoadBookTask2(Context context, String bookId) {
        super(context);
        this.bookId = bookId;
    }

    @Override
    protected Object run() throws Exception {
        BookFeed feed = bookFeedDao.getBookFeed(bookId);
        if (feed != null) {
            // The attached book is whatever getBook returns, so it can be null when the book is no
            // longer in the book table.
            feed.setBook(bookDao.getBook(bookId));
        }
        return feed;
    }

    @Override
    protected void onSuccess(Object feed) throws Exception {
        onSuccess((BookFeed) feed);
    }

    protected void onSuccess(BookFeed feed) throws Exception {
        super.onSuccess(feed);
    }
}
