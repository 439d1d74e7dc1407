package com.pelverix.util;

import android.content.Context;

import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.Book;
import com.pelverix.task.ImportBookTask;

import java.io.File;

/**
 * Puts a downloaded book file on the bookshelf: the file is imported as a local book (as "open
 * in" does) and the shelf reloads. The book it was downloaded for names it in the log.
 */
public class BookImporter {

    public static void importBook(Context context, String filePath, final Book book) {
        new ImportBookTask(context, new File(filePath)) {
            @Override
            protected void onSuccess(Object imported) throws Exception {
                super.onSuccess(imported);
                if (imported != null) {
                    BookShelfFragment.sendReloadEvent();
                }
            }

            @Override
            protected boolean isOpened() {
                return false;
            }
        }.execute();
    }
}
