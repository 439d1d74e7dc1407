/*
 * Sends a gold reward for one book through BookPacketService in the task's run step, and the
 * service's Boolean answer becomes the task result.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;

import app.api.BookPacketService;
import commonutil.StringUtil;

/**
 * Rewards the uploader of a book with the given gold from the user's balance.
 */
public class RewardTask extends BaseRoboAsyncTask<Boolean> {

    @Inject
    BookPacketService bookService;

    private final String bookId;
    private final String userId;
    private final int gold;

    public RewardTask(Context context, String bookId, String userId, int gold) {
        super(context);
        this.bookId = bookId;
        this.userId = userId;
        this.gold = gold;
    }

    @Override
    protected Boolean run() throws Exception {
        // A null or empty userId ends the task with this exception before any request is made, so
        // no reward is sent.
        if (StringUtil.isEmpty(userId)) {
            throw new Exception("userId is null");
        }
        return bookService.rewardBook(bookId, userId, gold);
    }
}
