package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;

import java.util.List;

import app.api.BookApi;
import ads.BookTag;

/**
 * Fetches book tags via getPinterestBookTags, with chapterStart and chapterCount passed unchanged
 * as its arguments.
 */
public class ChapterListTask2 extends BaseRoboAsyncTask {

    @Inject
    BookApi repository;

    final int chapterStart;
    final int chapterCount;


    public ChapterListTask2(Context context, int chapterStart, int chapterCount) {
        super(context);
        this.chapterStart = chapterStart;
        this.chapterCount = chapterCount;
    }

    /**
     * Returns the requested count, not the size of the fetched list.
     */
    public int getChapterCount() {
        return chapterCount;
    }

    @Override
    protected Object run() throws Exception {
        return fetchChapters();
    }

    protected List<BookTag> fetchChapters() throws Exception {
        return repository.getPinterestBookTags(chapterStart,chapterCount);

    }
}
