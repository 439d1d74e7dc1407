/*
 * Loads one page of book-club comments for a single book, narrowed by a BookClubDataLoader filter.
 * run calls fetchFiltered. The book ID, filter and page index are all fixed at construction.
 */
package com.pelverix.task.bookclub;

import commonutil.StringUtil;

import loader.BookClubDataLoader;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.BookClubCommentPage;

import app.api.BookClubService;

/**
 * 书吧广场筛选功能任务
 *
 */
public class BookClubFilterTask extends BaseRoboAsyncTask {

    @Inject
    BookClubService bookClubService;
    private int pageIndex = 1;
    private final String bookId;

    /**
     * Passed to the service as given. It may be null.
     */
    private BookClubDataLoader filter ;

    @Override
    protected Object run() throws Exception {
        return this.fetchFiltered();
    }

    public BookClubFilterTask(Context context, String bookId, BookClubDataLoader filter, int pageIndex) {
        super(context);
        this.bookId = bookId;
        this.pageIndex = pageIndex;
        this.filter = filter;
    }

    @Override
    protected boolean isOpened() {
        return false;
    }

    /**
     * Returns null, without calling the service, when bookId is null or empty. Callers must treat
     * null as "no page".
     */
    protected BookClubCommentPage fetchFiltered() throws Exception {
        if (StringUtil.isEmpty(bookId)) {
            return null;
        }
        return bookClubService.getFilteredCommentPage(bookId, filter, pageIndex);
    }

    /**
     * Returns the requested page index so the caller can match a result to its request.
     */
    public int getPageIndex() {
        return pageIndex;
    }
}
