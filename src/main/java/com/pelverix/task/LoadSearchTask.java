package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;

import app.api.BookPacketService;
import enums.SearchType;

/**
 * Loads one page of the user's book series of one kind (created or collected).
 */
public class LoadSearchTask extends BaseRoboAsyncTask {

    @Inject
    BookPacketService bookService;

    private final int page;
    private final SearchType listType;

    public LoadSearchTask(Context context, int page, SearchType listType) {
        super(context);
        this.page = page;
        this.listType = listType;
    }

    @Override
    protected Object run() throws Exception {
        return bookService.loadSeriesPage(listType, page);
    }

    /**
     * The page number that was asked for, starting at 1.
     */
    public int getPageSize() {
        return page;
    }
}
