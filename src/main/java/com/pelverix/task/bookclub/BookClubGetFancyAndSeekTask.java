/*
 * Fetches a map of counts from BookClubService in the background, with string keys and Integer
 * values, and returns it unchanged from run.
 */
package com.pelverix.task.bookclub;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;

import java.util.HashMap;

import app.api.BookClubService;

public class BookClubGetFancyAndSeekTask extends BaseRoboAsyncTask {

    @Inject
    BookClubService bookClubService;

    public BookClubGetFancyAndSeekTask(Context context) {
        super(context);
    }

    @Override
    protected Object run() throws Exception {
        return this.fetch();
    }

    protected HashMap<String,Integer> fetch() throws Exception{
        return bookClubService.getFancyAndSeekCounts();
    }
}
