/*
 * Runs one paged query through UserService.searchOtherUploadBook with the page index, sort key and
 * filter given at construction and returns its ResultData unchanged; getPageIndex tells the caller
 * which page a result belongs to.
 */
package com.pelverix.task;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.ResultData;

import javax.inject.Inject;

import app.api.UserService;

public class BookChapterQueryTask extends BaseRoboAsyncTask {
    @Inject
    UserService apiService;
    private int pageIndex;
    private String sortKey;
    private String filter;

    public BookChapterQueryTask(Context context,int pageIndex,String sortKey,String filter) {
        super(context);
        this.pageIndex=pageIndex;
        this.sortKey=sortKey;
        this.filter=filter;
    }

    @Override
    protected Object run() throws Exception {
        return fetch();
    }

    protected ResultData fetch() throws Exception {
        return apiService.searchOtherUploadBook(pageIndex,sortKey,filter);
    }



    public int getPageIndex() {
        return pageIndex;
    }
}
