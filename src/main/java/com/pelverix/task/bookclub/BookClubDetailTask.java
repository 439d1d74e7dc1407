package com.pelverix.task.bookclub;

import loader.BookClubDataLoader;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.BookClubDetail;

import app.api.BookClubService;

/**
 * 获得书吧广场评论数据
 *
 */
public class BookClubDetailTask extends BaseRoboAsyncTask {

    @Inject
    BookClubService bookClubService;
    private int pageIndex = 1;
    private final BookClubDataLoader filter;

    @Override
    protected Object run() throws Exception {
        return this.fetchInfo();
    }

    public BookClubDetailTask(Context context, int pageIndex, BookClubDataLoader filter) {
        super(context);
        this.pageIndex = pageIndex;
        this.filter = filter;
    }

    @Override
    protected boolean isOpened() {
        return false;
    }

    /**
     * filter and pageIndex go to the service unchecked. The page index is kept so it can be read
     * back with getPageIndex.
     */
    protected BookClubDetail fetchInfo() throws Exception {
        return bookClubService.getClubDetail(filter, pageIndex);
    }

    public int getPageIndex() {
        return pageIndex;
    }
}
