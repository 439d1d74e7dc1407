package com.pelverix.task;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.util.PathUtil;

import commonutil.FileUtil;
import commonutil.FileUtil2;
import commonutil.JsonUtil;

import java.util.List;

/**
 * Loads the shelf books added on one day (yyyy-MM-dd), from the id list that AddBookTask records
 * per day, and LoadAllBookIdFromDB for a book read from today's page and kept.
 */
public class LoadRecentBooksTask extends BaseRoboAsyncTask {

    @Inject
    BookDao bookDao;

    private final String date;

    public LoadRecentBooksTask(Context context, String date) {
        super(context);
        this.date = date;
    }

    public static String getRecordFilePath(String date) {
        return PathUtil.getConfFilePath(date);
    }

    @Override
    protected Object run() throws Exception {
        String filePath = getRecordFilePath(date);
        if (!FileUtil2.fileExist(filePath)) {
            return null;
        }
        List<String> bookIds = JsonUtil.getGson().fromJson(FileUtil.getTextByFilePath(filePath),
                new TypeToken<List<String>>() {
                }.getType());
        if (bookIds == null || bookIds.size() == 0) {
            return null;
        }
        return bookDao.getBookListByIds(bookIds);
    }
}
