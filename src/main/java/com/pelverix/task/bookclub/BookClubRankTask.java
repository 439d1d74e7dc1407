/*
 * Loads a hot or newest ranking page of book-club comments. run calls fetchByAction, which chooses
 * the service call from the action code. The sort type is passed to the service unchanged.
 */
package com.pelverix.task.bookclub;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.BookClubCommentPage;

import app.api.BookClubService;

/**
 * 获得书吧广场热门/最新数据
 *
 */
public class BookClubRankTask extends BaseRoboAsyncTask {

    @Inject
    BookClubService bookClubService;
    private int action = 0;
    private int sortType = 1;

    @Override
    protected Object run() throws Exception {
        return this.fetchByAction();
    }

    public BookClubRankTask(Context context,int action,int sortType) {
        super(context);
        this.action = action;
        this.sortType = sortType;
    }

    /**
     * Action 0 loads the hot page and 1 loads the newest page. Any other value throws
     * IllegalArgumentException and no request is made.
     */
    protected BookClubCommentPage fetchByAction() throws Exception{
        switch (action){
            case 0:
                return bookClubService.getHotCommentPage(sortType);
            case 1:
                return bookClubService.getNewCommentPage(sortType);
        }
        throw new IllegalArgumentException("Action unknown.");
    }

    /**
     * Returns the requested sort type so the caller can match a result to its request.
     */
    public int getSortType() {
        return sortType;
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
