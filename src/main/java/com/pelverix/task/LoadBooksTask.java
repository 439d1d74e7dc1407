package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;

import app.api.BookApi;

/**
 * Loads one page of the VIP library's books for a category, writing status, order and
 * audience (the hobby tag).
 */
public class LoadBooksTask extends BaseRoboAsyncTask {

    @Inject
    BookApi bookApi;

    private final String categoryId;
    private final int bookStatus;
    private final int order;
    private final int audience;
    private final int page;

    public LoadBooksTask(Context context, String categoryId, int bookStatus, int order, int audience, int page) {
        super(context);
        this.categoryId = categoryId;
        this.bookStatus = bookStatus;
        this.order = order;
        this.audience = audience;
        this.page = page;
    }

    @Override
    protected Object run() throws Exception {
        return bookApi.getVipBooksByCategory(categoryId, bookStatus, order, audience, page);
    }

    /**
     * The page number that was asked for, starting at 1.
     */
    public int computePage() {
        return page;
    }
}
