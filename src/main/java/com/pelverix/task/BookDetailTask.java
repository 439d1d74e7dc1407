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
    private final String chapterId;

    @Override
    protected Object run() throws Exception {
        return fetchBookDetail();
    }

    public BookDetailTask(Context context,String bookId,String chapterId)
    {
        super(context);
        this.bookId=bookId;
        this.chapterId=chapterId;
    }

    protected BookInfo fetchBookDetail() throws Exception {
        // chapterId goes in getBookDetail's second argument; BookLoadTask2 passes its class name
        // in that position.
        return repository.getBookDetail(this.bookId,this.chapterId);
    }
}
