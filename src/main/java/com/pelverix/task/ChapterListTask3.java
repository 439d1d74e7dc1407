package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.BookSearchHotKeyItem;

import java.util.List;

import app.api.UserService;

public class ChapterListTask3 extends BaseRoboAsyncTask {

    @Inject
    UserService bookService;

    private int bookId;

    @Override
    public Object run() throws Exception {
        return this.loadChapters();
    }
    public ChapterListTask3(Context context, int bookId) {
        super(context);
        this.bookId = bookId;
    }

    /**
     * Numbers the returned items from 1 in list order; a null or empty result is returned
     * unchanged.
     */
    public List<BookSearchHotKeyItem> loadChapters() throws Exception {
        List<BookSearchHotKeyItem> chapters = bookService.getHotWords(this.bookId);

        if (null != chapters && chapters.size() > 0) {
            int index = 0;
            for (BookSearchHotKeyItem chapter : chapters) {
                // Incremented before use, so the first item gets index 1 and the third gets index
                // 3.
                index++;
                chapter.setIndex(index);
            }
        }
        return chapters;
    }

    public int getBookId() {
        return bookId;
    }
}
