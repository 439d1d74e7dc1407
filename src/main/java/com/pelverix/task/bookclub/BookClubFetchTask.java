/*
 * Loads one page of book-club comments. run calls fetchPage with the page index given at
 * construction, and getPageIndex returns that index so the caller can place the result.
 */
package com.pelverix.task.bookclub;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.BookClubCommentPage;

import app.api.BookClubService;

/**
 * 加载书吧广场评论数据
 *
 */
public class BookClubFetchTask extends BaseRoboAsyncTask {

    @Inject
    BookClubService bookClubService;
    /**
     * The default of 1 is always replaced by the constructor argument.
     */
    private int pageIndex = 1;

    @Override
    protected Object run() throws Exception {
        return this.fetchPage();
    }

    public BookClubFetchTask(Context context, int pageIndex) {
        super(context);
        this.pageIndex = pageIndex;
    }

    protected BookClubCommentPage fetchPage() throws Exception {
        return bookClubService.getCommentPage(pageIndex);
    }

    public int getPageIndex() {
        return pageIndex;
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
