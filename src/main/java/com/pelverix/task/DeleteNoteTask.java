package com.pelverix.task;

import android.app.Activity;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.PageInfoPositionRecordDao;

/**
 * Deletes one reading note. A note already synced to the cloud is only marked deleted, so the next
 * note upload removes it on the server too; an unsynced one is deleted outright.
 */
public class DeleteNoteTask extends BaseRoboAsyncTask {

    @Inject
    PageInfoPositionRecordDao noteDao;

    private final String rid;
    private final boolean synced;

    public DeleteNoteTask(Context context, String rid, boolean synced) {
        super(context);
        this.rid = rid;
        this.synced = synced;
    }

    /**
     * A note of the cloud (bookFrom "1") is synced with the server, so it is only marked deleted.
     */
    public DeleteNoteTask(Context context, String rid, boolean synced, String bookFrom) {
        this(context, rid, synced || "1".equals(bookFrom));
    }

    @Override
    protected Object run() throws Exception {
        return synced ? noteDao.updateOpState(rid) : noteDao.deleteById(rid);
    }

    /**
     * True while the screen that started the task is still open.
     */
    protected boolean isActivityAlive() {
        Context context = getContext();
        return context instanceof Activity && !((Activity) context).isFinishing();
    }
}
