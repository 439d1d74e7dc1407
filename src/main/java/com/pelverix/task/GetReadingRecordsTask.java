package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.ReadRecordDao;

/**
 * Loads the reading history, most recent first.
 */
public class GetReadingRecordsTask extends BaseRoboAsyncTask {

    @Inject
    ReadRecordDao readRecordDao;

    public GetReadingRecordsTask(Context context) {
        super(context);
    }

    @Override
    protected Object run() throws Exception {
        return readRecordDao.getLastReadingRecord();
    }
}
