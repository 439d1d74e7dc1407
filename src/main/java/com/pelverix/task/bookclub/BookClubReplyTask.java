/*
 * Publishes a new book-club post containing only text content. run calls submitPost, which refuses
 * empty content and otherwise returns the Boolean result from BookClubService.publishPost.
 */
package com.pelverix.task.bookclub;

import commonutil.StringUtil;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;

import app.api.BookClubService;

/**
 * 书吧评论任务
 *
 */
public class BookClubReplyTask extends BaseRoboAsyncTask {

    private final String content;

    @Inject
    BookClubService bookClubService;

    public BookClubReplyTask(Context context, String content) {
        super(context);
        this.content = content;
    }

    @Override
    protected Object run() throws Exception {
        return this.submitPost();
    }

    @Override
    protected boolean isOpened() {
        return false;
    }

    /**
     * Null or empty content throws IllegalArgumentException before any service call is made.
     */
    protected Boolean submitPost() throws Exception {
        if(StringUtil.isEmpty(content)){
            throw new IllegalArgumentException("Post content is null");
        }
        return bookClubService.publishPost(content);
    }

}
