package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.ReadRecordDao;

/**
 * Removes the given books from the reading history (the records are kept, marked deleted).
 */
public class ClearReadingRecordsTask extends BaseRoboAsyncTask {

    @Inject
    ReadRecordDao readRecordDao;

    private final String[] bookIds;

    public ClearReadingRecordsTask(Context context, String[] bookIds) {
        super(context);
        this.bookIds = bookIds;
    }

    @Override
    protected Object run() throws Exception {
        readRecordDao.deleteReadRecordLogically(bookIds);
        return true;
    }
}
