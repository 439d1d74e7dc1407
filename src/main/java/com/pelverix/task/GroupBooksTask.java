package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.Book;

import app.api.BookApi;

import java.util.List;

/**
 * 书籍加载Task!
 */
public class GroupBooksTask extends BaseRoboAsyncTask {
    /**
     * Loads a page of books for a group id.
     */
    private String groupId;
    private int page = 0;
    @Inject
    BookApi service;

    public GroupBooksTask(Context context, String groupId, int page) {
        super(context);
        this.groupId = groupId;
        this.page = page;
    }

    @Override
    protected Object run() throws Exception {
        return doLoad();
    }

    /**
     * The group id is passed as the keyword argument of searchBooksByKeyWord.
     */
    protected List<Book> doLoad() throws Exception {

        return service.searchBooksByKeyWord(this.groupId, this.page);
    }
}
