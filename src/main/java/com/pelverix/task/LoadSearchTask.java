package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;

import app.api.BookPacketService;
import enums.SearchType;

/**
 * Loads one page of book series of one kind (created or collected). With a keyword in use the
 * series are those of that user, such as the current user's own.
 */
public class LoadSearchTask extends BaseRoboAsyncTask {

    @Inject
    BookPacketService bookService;

    private final int page;
    private final SearchType listType;
    private boolean useKeyword = false;
    private String keyword;

    public LoadSearchTask(Context context, int page, SearchType listType) {
        super(context);
        this.page = page;
        this.listType = listType;
    }

    @Override
    protected Object run() throws Exception {
        return bookService.loadSeriesPage(listType, page, useKeyword ? keyword : null);
    }

    public void setUseKeyword(boolean useKeyword) {
        this.useKeyword = useKeyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * The page number that was asked for, starting at 1.
     */
    public int getPageSize() {
        return page;
    }
}
