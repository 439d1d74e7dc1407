package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;

import app.api.BookApi;
import enums.BookStatus;
import enums.ChargeType;

/**
 * Loads one page of a category's books, filtered by tag, charge type and writing status, with
 * the category's tags. The word count is not limited.
 */
public class FetchDetailTask extends BaseRoboAsyncTask {

    @Inject
    BookApi bookApi;

    private final String categoryId;
    private final String tagId;
    private final ChargeType chargeType;
    private final BookStatus bookStatus;
    private final int order;
    private final int position;

    public FetchDetailTask(Context context, String categoryId, String tagId, ChargeType chargeType,
                           BookStatus bookStatus, int order, int position) {
        super(context);
        this.categoryId = categoryId;
        this.tagId = tagId;
        this.chargeType = chargeType;
        this.bookStatus = bookStatus;
        this.order = order;
        this.position = position;
    }

    @Override
    protected Object run() throws Exception {
        return bookApi.getBooksByCategory(categoryId, tagId, position, chargeType, bookStatus, order, 0, 0);
    }

    /**
     * The page number that was asked for, starting at 1.
     */
    public int getPosition() {
        return position;
    }
}
