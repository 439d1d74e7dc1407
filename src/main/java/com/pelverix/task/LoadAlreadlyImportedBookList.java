package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;

import java.util.Map;

/**
 * Loads the ids and file names of the books already on the shelf, used as a set by the file
 * browser to mark imported files.
 */
public class LoadAlreadlyImportedBookList extends BaseRoboAsyncTask<Map<String, String>> {

    @Inject
    BookDao bookDao;

    public LoadAlreadlyImportedBookList(Context context) {
        super(context);
    }

    @Override
    protected Map<String, String> run() throws Exception {
        return bookDao.queryForImported();
    }
}
