package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;

import app.api.BookApi;

/**
 * Loads the VIP library's categories for an audience (the hobby tag).
 */
public class LoadTagsTask extends BaseRoboAsyncTask {

    @Inject
    BookApi bookApi;

    private final int audience;

    public LoadTagsTask(Context context, int audience) {
        super(context);
        this.audience = audience;
    }

    @Override
    protected Object run() throws Exception {
        return bookApi.getVipCategories(audience);
    }
}
