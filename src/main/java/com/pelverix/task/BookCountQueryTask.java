/*
 * Runs one BookPacketService.queryBookCount call with the user id, token and page size given at
 * construction and returns its BookCountResult unchanged; getPageSize exposes the size the query
 * used so a caller can read the result against it.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.BookCountResult;

import app.api.BookPacketService;

public class BookCountQueryTask extends BaseRoboAsyncTask {
    @Inject
    BookPacketService queryService;

    private int userId;
    private String token;
    private int pageSize;


    public BookCountQueryTask(Context context,int userId,String token,int pageSize) {
        super(context);
        this.userId=userId;
        this.token=token;
        this.pageSize=pageSize;
    }

    @Override
    protected Object run() throws Exception {
        return query();
    }

    protected BookCountResult query() throws Exception {
        return queryService.queryBookCount(userId,token,pageSize);
    }



    public int getPageSize() {
        return pageSize;
    }
}
