/*
 * Fetches one page of VIP books from the book API for a source type and keyword, and returns the
 * API's ResultData as the task result. The page index is kept so the caller can tell which page a
 * finished task loaded.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.BookApi;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.ResultData;

import enums.SourceType;

public class BookFetchTask extends BaseRoboAsyncTask {

    @Inject
    BookApi apiService;

    private SourceType source;
    private String keyword;
    private int index;


    public BookFetchTask(Context c, SourceType source, String keyword, int index) {
        super(c);
        this.source = source;
        this.keyword = keyword;
        this.index = index;
    }

    protected ResultData fetchBook() throws Exception {
        return apiService.getVipBooksByConditions(index, source, keyword);
    }

    @Override
    protected Object run() throws Exception {
        return fetchBook();
    }

    public int getIndex() {
        return index;
    }
}
