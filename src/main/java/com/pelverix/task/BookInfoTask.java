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
 * Loads a book page. For type 1 it also loads recommendations and, when the feature flag is on,
 * top uploads.
 */
public class BookInfoTask extends BaseRoboAsyncTask {

    private String bookId;

    private int type;

    private BookPager detail;

    private UserListResult extra;

    @Inject
    BookApi service;

    public int getType() {
        return type;
    }

    public BookInfoTask(Context context, String bookId, int type) {
        super(context);
        this.bookId = bookId;
        this.type = type;
    }

    @Override
    protected Object run() throws Exception {
        return doLoad();
    }

    protected SearchResult doLoad() throws Exception {
        SearchResult result = service.searchBookPage(this.bookId, this.type, 50);

        // Failures in the extra lookups are only printed, so the main result is still returned and
        // detail/extra stay null.
        try {
            if (this.type == 1) {
                detail = service.searchRecommendBooks(bookId);

                if (FeatureFlags.im_is_opened()) {
                    extra = service.searchTopUploadBooks(bookId);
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
