/*
 * Returns the saved reading-position records for one book. When syncRemote is set, it first merges
 * the server's records into the local table. Remote notes are fetched for the stored user when
 * that user is not temporary, converted by PagePositionSyncTask, and written one at a time. A note
 * whose rid is already in the local map is updated; any other note goes through saveOrUpdate.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.PageInfoPositionRecordDao;
import com.pelverix.model.BookNote;
import com.pelverix.model.RawNote;
import com.pelverix.model.UserInfo;
import com.pelverix.util.AppPreferences;

import app.api.UserService;

import java.util.List;
import java.util.Map;

/**
 * 同步章节阅读位置
 * 
 */
public class SyncPageRecordTask extends BaseRoboAsyncTask
{
    @Inject
    UserService               shelfApi;

    @Inject
    PageInfoPositionRecordDao pageRecordDao;
    private boolean           syncRemote = false;
    String                    bookId     = null;

    @Override
    public Object run() throws Exception
    {
        return loadPageRecords();
    }

    public SyncPageRecordTask(Context context, String bookId, boolean syncRemote)
    {
        super(context);
        this.bookId = bookId;
        this.syncRemote = syncRemote;
    }

    public List<BookNote> loadPageRecords() throws Exception
    {
        if (syncRemote)
        {
            // Any failure in the remote step is logged and skipped, so the local list is still
            // returned.
            try
            {
                UserInfo ui = AppPreferences.getUserInfo();
                // A temporary user or missing user info skips the server call entirely.
                if (ui != null && !ui.isTempUser())
                {
                    String userId = ui.getUserID();
                    List<RawNote> rns = shelfApi.getNoteProgressByBook(userId, bookId);
                    // Read once before the loop and never refreshed. If one response holds the
                    // same rid twice and it was not stored before, both copies go through
                    // saveOrUpdate.
                    Map<String, String> ridMap = pageRecordDao.getAllRid();
                    List<BookNote> notes = PagePositionSyncTask.convertRawNotes(rns);
                    if (null != notes && notes.size() > 0)
                    {
                        for (BookNote note : notes)
                        {
                            if (ridMap != null && ridMap.containsKey(note.getRid()))
                            {
                                pageRecordDao.update(note);
                            }
                            else
                            {
                                pageRecordDao.saveOrUpdate(note);
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // Read after the merge, so the returned list already includes the remote changes.
        return pageRecordDao.getPageInfoPositionRecordListByBookId(bookId);
    }

}
