/*
 * Wraps a single BookMarkDao delete in the base task, so the deletion runs in run() with an
 * injected DAO.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookMarkDao;

/**
 * Deletes one bookmark; true once it is gone.
 */
public class BookmarkDeleteTask extends BaseRoboAsyncTask {

    @Inject
    BookMarkDao bookMarkDao;

    private final String bookmarkId;

    public BookmarkDeleteTask(Context context, String bookmarkId) {
        super(context);
        this.bookmarkId = bookmarkId;
    }

    @Override
    protected Object run() throws Exception {
        // Any exception from the DAO leaves run, so the true below is reached only when this call
        // returns normally.
        bookMarkDao.deleteBookMarkById(bookmarkId);
        return true;
    }
}
