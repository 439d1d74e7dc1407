/*
 * Fetches a book's detail from the injected BookApi, passing the book ID and the caller-supplied
 * from tag unchanged.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;

import app.api.BookApi;
import app.bookmodel.BookInfo;

public class BookDetailTask extends BaseRoboAsyncTask {

    @Inject
    BookApi repository;

    private final String bookId;
    private final String from;

    @Override
    protected Object run() throws Exception {
        return fetchBookDetail();
    }

    public BookDetailTask(Context context,String bookId,String from)
    {
        super(context);
        this.bookId=bookId;
        this.from=from;
    }

    protected BookInfo fetchBookDetail() throws Exception {
        // from goes in getBookDetail's second argument; BookLoadTask2 passes its class name
        // in that position.
        return repository.getBookDetail(this.bookId,this.from);
    }
}
