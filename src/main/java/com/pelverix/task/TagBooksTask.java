/*
 * Fetches one page of books for a tag ID through BookApi.getBooksByTagId; tag and page are fixed
 * at construction and API exceptions propagate out of run.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.Book;

import app.api.BookApi;

import java.util.List;

/**
 * 按照标签进行频道小说加载!
 */
public class TagBooksTask extends BaseRoboAsyncTask {

    private final String tag;

    private final int page;

    @Inject
    BookApi service;

    public TagBooksTask(Context context, String tag, int page) {
        super(context);
        this.tag = tag;
        this.page = page;
    }

    @Override
    protected Object run() throws Exception {
        return doLoad();
    }

    protected List<Book> doLoad() throws Exception {

        return service.getBooksByTagId(this.tag, this.page);
    }
}
