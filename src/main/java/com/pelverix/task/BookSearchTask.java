package com.pelverix.task;

import android.content.Context;
import android.os.Handler;

import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.core.ReaderStyle;
import com.pelverix.model.Book;
import com.pelverix.util.SearchResult;

import java.util.ArrayList;
import java.util.List;

import app.reader.PageBuilder;
import app.reader.Showable;

/**
 * Searches a book's text for a keyword, chapter by chapter. Each hit is posted to the handler as
 * soon as it is found (what WHAT_SEARCH_RESULT, the hit as obj); the task's result is the list of
 * all hits. Without a reader the book is opened here the way the reading screen opens it.
 */
public class BookSearchTask extends BaseRoboAsyncTask {

    public static final int WHAT_SEARCH_RESULT = 1380095568;

    /**
     * Characters of context kept on each side of a hit.
     */
    private static final int CONTEXT_CHARS = 20;

    private final Handler handler;
    private final String keyword;
    private final Book book;
    private final PageBuilder reader;

    public BookSearchTask(Context context, Handler handler, String keyword, Book book, PageBuilder reader) {
        super(context);
        this.handler = handler;
        this.keyword = keyword;
        this.book = book;
        this.reader = reader;
    }

    @Override
    protected Object run() throws Exception {
        PageBuilder source = reader;
        if (source == null) {
            ReaderStyle style = BookReadingActivityNew.getReaderConfig();
            if (style == null) {
                style = ReaderStyle.createDefault();
            }
            source = new ReadBookTask(getContext(), book, style, 0, 0).loadInBackground();
        }
        List<SearchResult.SearchResultItem> results = new ArrayList<SearchResult.SearchResultItem>();
        int count = source.getChapterCount();
        for (int ci = 0; ci < count; ci++) {
            // The hit's index is counted in the chapter's paragraphs as the reader lays them out,
            // the offset ReadBookTask maps back onto them. The title slot (ct 3) holds the book's
            // title, which the page shows as the chapter's title instead: it is counted but not
            // searched or shown.
            StringBuilder text = new StringBuilder();
            int body = 0;
            for (Showable s : source.buildShowables(source.readChapter(ci), ci)) {
                text.append(s.getContent());
                if (s.getCt() == 3) {
                    body = text.length();
                }
            }
            int index = text.indexOf(keyword, body);
            while (index >= 0) {
                int start = Math.max(body, index - CONTEXT_CHARS);
                int end = Math.min(text.length(), index + keyword.length() + CONTEXT_CHARS);
                SearchResult.SearchResultItem item = new SearchResult.SearchResultItem(keyword,
                        text.substring(start, end), source.getChapterTitle(ci), ci, index);
                results.add(item);
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(WHAT_SEARCH_RESULT, item));
                }
                index = text.indexOf(keyword, index + keyword.length());
            }
        }
        return results;
    }
}
