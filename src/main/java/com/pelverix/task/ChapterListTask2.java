package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;

import java.util.List;

import app.api.BookApi;
import ads.BookTag;

/**
 * Fetches book tags via getPinterestBookTags, with tagId and page passed unchanged
 * as its arguments.
 */
public class ChapterListTask2 extends BaseRoboAsyncTask {

    @Inject
    BookApi repository;

    final int tagId;
    final int page;


    public ChapterListTask2(Context context, int tagId, int page) {
        super(context);
        this.tagId = tagId;
        this.page = page;
    }

    /**
     * Returns the requested page, not the size of the fetched list.
     */
    public int getPage() {
        return page;
    }

    @Override
    protected Object run() throws Exception {
        return fetchChapters();
    }

    protected List<BookTag> fetchChapters() throws Exception {
        return repository.getPinterestBookTags(tagId,page);

    }
}
