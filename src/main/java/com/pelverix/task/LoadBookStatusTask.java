/*
 * Fetches the status detail of one book from the injected BookPacketService. run delegates to
 * loadBookStatus, which passes the stored bookId unchanged. It returns the SpecialBookDetail or
 * lets any exception reach the caller.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.SpecialBookDetail;

import app.api.BookPacketService;

public class LoadBookStatusTask extends BaseRoboAsyncTask
{
    @Inject
    BookPacketService dataService;

    @Override
    protected Object run() throws Exception
    {
        return this.loadBookStatus();
    }

    private final String bookId;

    public LoadBookStatusTask(Context context, String bookId)
    {
        super(context);
        this.bookId = bookId;
    }

    protected SpecialBookDetail loadBookStatus() throws Exception
    {
        return dataService.getBookStatus(this.bookId);
    }

}
