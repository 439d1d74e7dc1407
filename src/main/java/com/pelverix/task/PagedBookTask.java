/*
 * Fetches one page of a book's reward list from the injected BookApi, passing the book ID, refresh
 * flag, page index and page size unchanged.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.BookResult;

import app.api.BookApi;

public class PagedBookTask extends BaseRoboAsyncTask {

    @Inject
    BookApi repository;
    private String bookId;

    private boolean refresh;
    private int page;
    private int pageSize;


    @Override
    protected Object run() throws Exception {
        return fetchPage();
    }

    public PagedBookTask(Context context,String bookId, boolean refresh, int pageIndex, int pageSize)
    {
        super(context);
        this.bookId=bookId;
        this.refresh = refresh;
        this.page = pageIndex;
        this.pageSize = pageSize;
    }

    protected BookResult fetchPage() throws Exception {
        return repository.getBookAwardList(bookId,refresh,page, pageSize);
    }

    /**
     * Returns the pageIndex given to the constructor, not anything read from the result.
     */
    public int getPage() {
        return page;
    }
}
