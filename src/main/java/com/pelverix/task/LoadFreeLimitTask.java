package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.BookTag2;

import java.util.List;

import app.api.BookApi;

/**
 * Loads the free-for-a-time sections of a channel (the reader's hobby tag). The result stays
 * readable through getResult() after the task ends, null when the load failed.
 */
public class LoadFreeLimitTask extends BaseRoboAsyncTask<List<BookTag2>> {

    @Inject
    BookApi bookApi;

    private final int channelType;

    private volatile List<BookTag2> result;

    public LoadFreeLimitTask(Context context, int channelType) {
        super(context);
        this.channelType = channelType;
    }

    @Override
    protected List<BookTag2> run() throws Exception {
        result = bookApi.getPreferentialCards(channelType);
        return result;
    }

    public List<BookTag2> getResult() {
        return result;
    }
}
