package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;

import app.api.UserService;

/**
 * Loads the address of the script that a comic book's pages get injected.
 */
public class FetchStringTask extends BaseRoboAsyncTask {

    @Inject
    UserService userService;

    private final String bookId;

    public FetchStringTask(Context context, String bookId) {
        super(context);
        this.bookId = bookId;
    }

    @Override
    protected Object run() throws Exception {
        return userService.getBookJs(bookId);
    }
}
