/*
 * Fetches one page of books through BookApi.getBooksByAuthor, passing the keyword field as the
 * author query; API exceptions propagate out of run.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.Book;

import app.api.BookApi;

import java.util.List;

public class KeywordBooksTask extends BaseRoboAsyncTask {

    String keyword = null;

    /**
     * Forwarded unchanged together with the keyword.
     */
    int page = 0;

    @Inject
    BookApi service;

    @Override
    public Object run() throws Exception {
        return doLoad();
    }

    public KeywordBooksTask(Context context, String keyword, int page) {
        super(context);
        this.keyword = keyword;
        this.page = page;
    }

    public List<Book> doLoad() throws Exception {
        return service.getBooksByAuthor(keyword, page);
    }
}
