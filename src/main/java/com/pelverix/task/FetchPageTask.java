package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.TagPage;

import app.api.UserService;

/**
 * Loads one page of the recommendations shown after a book's last chapter, for the reader's
 * hobby tag.
 */
public class FetchPageTask extends BaseRoboAsyncTask<TagPage> {

    @Inject
    UserService userService;

    private final int tagId;
    private final int page;
    private final String bookId;

    public FetchPageTask(Context context, int tagId, int page, String bookId) {
        super(context);
        this.tagId = tagId;
        this.page = page;
        this.bookId = bookId;
    }

    @Override
    protected TagPage run() throws Exception {
        return userService.getBookTailRecommend(tagId, page, bookId);
    }

    /**
     * The page number that was asked for, starting at 1.
     */
    public int getPageSize() {
        return page;
    }
}
