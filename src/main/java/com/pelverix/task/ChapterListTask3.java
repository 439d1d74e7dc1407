/*
 * Loads the search hot words for one channel type and numbers them in the order the service
 * returned them. run calls loadHotWords. getChannelType returns the requested channel so the
 * caller can match a result to its request.
 */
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

    private int channelType;

    @Override
    public Object run() throws Exception {
        return this.loadHotWords();
    }
    public ChapterListTask3(Context context, int channelType) {
        super(context);
        this.channelType = channelType;
    }

    public List<BookSearchHotKeyItem> loadHotWords() throws Exception {
        List<BookSearchHotKeyItem> hotWords = bookService.getHotWords(this.channelType);

        if (null != hotWords && hotWords.size() > 0) {
            // Numbering starts at 1, so the first item gets index 1. A null or empty list is
            // returned unchanged.
            int index = 0;
            for (BookSearchHotKeyItem hotWord : hotWords) {
                index++;
                hotWord.setIndex(index);
            }
        }
        return hotWords;
    }

    public int getChannelType() {
        return channelType;
    }
}
