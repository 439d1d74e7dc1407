/*
 * Runs a keyword book search for one page through BookApi.searchBooksByKeyWord and returns the
 * list; API exceptions propagate out of run.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.Book;

import app.api.BookApi;

import java.util.List;

/**
 * 书籍加载Task!
 */
public class GroupBooksTask extends BaseRoboAsyncTask {
    private String keyword;
    /**
     * Forwarded to the search with no validation.
     */
    private int page = 0;
    @Inject
    BookApi service;

    public GroupBooksTask(Context context, String keyword, int page) {
        super(context);
        this.keyword = keyword;
        this.page = page;
    }

    @Override
    protected Object run() throws Exception {
        return doLoad();
    }

    /**
     * The keyword is passed unchanged to searchBooksByKeyWord.
     */
    protected List<Book> doLoad() throws Exception {

        return service.searchBooksByKeyWord(this.keyword, this.page);
    }
}
