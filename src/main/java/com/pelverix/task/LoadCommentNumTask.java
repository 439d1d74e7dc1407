package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.api.BookClubService;

/**
 * Loads the comment counts of some chapters and keeps them in a cache shared by all readers. The
 * result is the count of the chapter named by key, as text, or null when the reply has none.
 */
public class LoadCommentNumTask extends BaseRoboAsyncTask<String> {

    private static final Map<String, Integer> cachedNums = new ConcurrentHashMap<String, Integer>();

    @Inject
    BookClubService bookClubService;

    private final List<String> chapterIds;

    private final String key;

    public LoadCommentNumTask(Context context, List<String> chapterIds, String key) {
        super(context);
        this.chapterIds = chapterIds;
        this.key = key;
    }

    /**
     * The cached count of a chapter, or -1 when none is cached.
     */
    public static int getCachedNum(String chapterId) {
        Integer num = chapterId == null ? null : cachedNums.get(chapterId);
        return num == null ? -1 : num;
    }

    public String getKey() {
        return key;
    }

    @Override
    protected String run() throws Exception {
        HashMap<String, Integer> nums = bookClubService.getChapterCommentCounts(chapterIds);
        if (nums == null) {
            return null;
        }
        for (Map.Entry<String, Integer> e : nums.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                cachedNums.put(e.getKey(), e.getValue());
            }
        }
        Integer num = nums.get(key);
        return num == null ? null : String.valueOf(num);
    }
}
