/*
 * Requests one page of community posts from UserService using a start index, page size, sort type
 * and keyword. The start index stays readable afterwards, so callers can tell which page a result
 * belongs to.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.PostList;

import app.api.UserService;

public class ListPageTask extends BaseRoboAsyncTask {

    @Override
    protected Object run() throws Exception {
        return fetchData();
    }

    @Inject
    UserService remoteApi;

    private int startIndex;

    private int pageSize;

    private int sortType;

    private String keyword;


    public ListPageTask(Context context, int startIndex, int pageSize, int sortType, String keyword) {
        super(context);
        this.startIndex = startIndex;
        this.pageSize = pageSize;
        this.sortType = sortType;
        this.keyword = keyword;
    }

    /**
     * The four values are passed unchanged, and the service's PostList is the task result.
     */
    protected PostList fetchData() throws Exception {
        return remoteApi.getCommunityHpPost(startIndex, pageSize, sortType, keyword);
    }

    public int getStartIndex() {
        return startIndex;
    }
}
