package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.ChapterDiscussResult;

import app.api.UserService;

/**
 * Loads one page of a chapter's discussions, hot ones included.
 */
public class FetchRecordTask extends BaseRoboAsyncTask<ChapterDiscussResult> {

    @Inject
    UserService userService;

    private final String chapterId;
    private final int index;
    private final int pageSize;

    public FetchRecordTask(Context context, String chapterId, int index, int pageSize) {
        super(context);
        this.chapterId = chapterId;
        this.index = index;
        this.pageSize = pageSize;
    }

    @Override
    protected ChapterDiscussResult run() throws Exception {
        return userService.getChapterDiscuss(chapterId, index, pageSize);
    }

    /**
     * The page number that was asked for, starting at 1.
     */
    public int getIndex() {
        return index;
    }
}
