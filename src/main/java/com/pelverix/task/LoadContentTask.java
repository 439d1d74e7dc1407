package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.activity.NewBookListActivity;
import com.pelverix.base.BaseRoboAsyncTask;

import app.api.BookApi;
import booksource.BookDetailSource;
import booksource.CollectedSource;
import booksource.TagSource;
import enums.BookReqType;
import enums.SourceType;

/**
 * Loads one page of a book list screen. The source tells which list: a VIP zone type, a book
 * detail list type, the VIP channel's more (0) or rank (1) list, the collected books or a tag.
 */
public class LoadContentTask extends BaseRoboAsyncTask {

    @Inject
    BookApi bookApi;

    private final Object source;
    private final String keyWord;
    private final int page;

    public LoadContentTask(Context context, Object source, String keyWord, int page) {
        super(context);
        this.source = source;
        this.keyWord = keyWord;
        this.page = page;
    }

    @Override
    protected Object run() throws Exception {
        if (source instanceof SourceType) {
            return bookApi.getVipBooksByConditions(page, (SourceType) source, keyWord);
        }
        if (source instanceof BookDetailSource) {
            return bookApi.getBooksByReqType(new BookReqType(((BookDetailSource) source).getType()), keyWord, page);
        }
        if (source instanceof NewBookListActivity.ListOptions) {
            if (((NewBookListActivity.ListOptions) source).position == 1) {
                return bookApi.getVipZoneRankList(keyWord, page);
            }
            return bookApi.getTagBooks2(keyWord, page);
        }
        if (source instanceof CollectedSource) {
            return bookApi.getCollectedBooks(page);
        }
        if (source instanceof TagSource) {
            return bookApi.searchTagBooks(((TagSource) source).getId(), page);
        }
        return null;
    }

    /**
     * The page number that was asked for, starting at 1.
     */
    public int getGroupId() {
        return page;
    }

    /**
     * The keyword the page was asked with; a find-tag list shows it as each row's title.
     */
    public String getBookId() {
        return keyWord;
    }
}
