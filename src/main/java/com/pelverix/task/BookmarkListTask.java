/*
 * Hands the DAO's bookmark list for one book id straight back as the task's result, with no
 * filtering or sorting of its own.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookMarkDao;

/**
 * Loads the bookmarks of one book.
 */
public class BookmarkListTask extends BaseRoboAsyncTask {

    @Inject
    BookMarkDao bookMarkDao;

    private final String bookId;

    public BookmarkListTask(Context context, String bookId) {
        super(context);
        this.bookId = bookId;
    }

    @Override
    protected Object run() throws Exception {
        // Whatever the DAO returns, null included, is passed on unchanged.
        return bookMarkDao.getBookMarkListByBookId(bookId);
    }
}
