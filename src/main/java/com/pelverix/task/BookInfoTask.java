/*
 * Runs a keyword search for one page of 50 results; on page 1 it also fills detail and extra,
 * which callers read through the getters after run finishes.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.BookPager;
import com.pelverix.model.FeatureFlags;
import com.pelverix.model.SearchResult;
import com.pelverix.model.UserListResult;

import app.api.BookApi;

/**
 * Loads a book page. For page 1 it also loads recommendations and, when the feature flag is on,
 * top uploads.
 */
public class BookInfoTask extends BaseRoboAsyncTask {

    private String keyword;

    private int pageIndex;

    private BookPager detail;

    private UserListResult extra;

    @Inject
    BookApi service;

    /**
     * Lets callers tell which page a finished task loaded.
     */
    public int getPageIndex() {
        return pageIndex;
    }

    public BookInfoTask(Context context, String keyword, int pageIndex) {
        super(context);
        this.keyword = keyword;
        this.pageIndex = pageIndex;
    }

    @Override
    protected Object run() throws Exception {
        return doLoad();
    }

    protected SearchResult doLoad() throws Exception {
        // Failures here propagate, unlike the page-1 extras below.
        SearchResult result = service.searchBookPage(this.keyword, this.pageIndex, 50);

        // Any exception in the extras is only logged, so the search result is still returned; if
        // the recommendation call throws, the top-upload call is skipped and both fields may stay
        // null.
        try {
            if (this.pageIndex == 1) {
                detail = service.searchRecommendBooks(keyword);

                if (FeatureFlags.im_is_opened()) {
                    extra = service.searchTopUploadBooks(keyword);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public BookPager getDetail() {
        return detail;
    }

    public UserListResult getExtra() {
        return extra;
    }
}
