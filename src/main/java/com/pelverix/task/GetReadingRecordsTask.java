package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.model.Book;
import com.pelverix.model.RecentBook;

import java.util.List;

/**
 * Loads the reading history, most recent first.
 */
public class GetReadingRecordsTask extends BaseRoboAsyncTask {

    @Inject
    ReadRecordDao readRecordDao;

    @Inject
    BookDao bookDao;

    public GetReadingRecordsTask(Context context) {
        super(context);
    }

    @Override
    protected Object run() throws Exception {
        List<RecentBook> records = readRecordDao.getLastReadingRecord();
        // The list opens a record in the reader when its book can be read there, else its detail page.
        for (RecentBook record : records) {
            Book book = bookDao.getBook(record.getBookId());
            record.setCanReading(book != null && book.canReading());
        }
        return records;
    }
}
