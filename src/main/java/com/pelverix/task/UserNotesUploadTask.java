/*
 * Uploads locally changed reading notes for the signed-in account: doExecute picks notes never
 * synced or modified since their last sync, converts each to a RawNote, sends them as one JSON
 * array, and on success stamps their sync time and deletes the ones marked as deleted. It runs as
 * a single task at the HIGH login-check level, and returns false whenever there is nothing to send
 * or the upload fails.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.core.sdk.core.Logger;
import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.db.PageInfoPositionRecordDao;
import com.pelverix.model.BookNote;
import com.pelverix.model.RawNote;

import app.api.UserService;
import commonutil.DateUtil2;
import commonutil.JsonUtil;
import commonutil.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 按照用户上传笔记!
 */
public class UserNotesUploadTask extends AccountAuthenticatedTask {

    @Inject
    UserService notesService;

    @Inject
    PageInfoPositionRecordDao noteDao;

    public UserNotesUploadTask(Context context) {
        super(context);
    }

    @Override
    protected Object run(Account account) throws Exception {
        return doExecute(account);
    }

    protected Boolean doExecute(Account account) throws Exception {
        boolean success = false;
        String username = account.name;
        // An account without a name stops before the database is read.
        if (StringUtil.isEmpty(username)) {
            return success;
        }

        List<BookNote> bookNotes = noteDao.getAllOnlinePageInfoRecord();
        if (bookNotes == null || bookNotes.size() == 0) {
            return success;
        }

        List<BookNote> canUploadBookNotes = new ArrayList<BookNote>();

        for (BookNote bookNote : bookNotes) {
            long lastModifyTime = bookNote.getLastModifyTime();
            long lastSyncTime = bookNote.getLastSyncTime();

            // A zero sync time means never uploaded; otherwise a note goes only when modified
            // after its last sync.
            if (lastSyncTime == 0) {
                canUploadBookNotes.add(bookNote);
                continue;
            }

            if (lastModifyTime > lastSyncTime) {
                canUploadBookNotes.add(bookNote);
            }
        }

        if (canUploadBookNotes.size() == 0) {
            Logger.d(tag, "本次无上传的笔记!");
            return success;
        }

        List<RawNote> rawNotes = new ArrayList<RawNote>();

        Map<String, String> deleteIds = new HashMap<String, String>();

        for (BookNote bookNote : canUploadBookNotes) {
            RawNote rawNote = new RawNote();
            rawNote.setBookID(bookNote.getBookId());
            rawNote.setRawID(bookNote.getRid());

            rawNote.setRawType(bookNote.getActionType() + "");

            rawNote.setRawPosition(buildRawPosition(bookNote));

            rawNote.setChapterID("");
            // opState 2 notes are sent with chapter index -1 and queued by rid for local deletion
            // once the server accepts them.
            if (bookNote.getOpState() == 2) {
                rawNote.setChapterIndex(-1);
                deleteIds.put(bookNote.getRid(), "");
            } else {
                rawNote.setChapterIndex(bookNote.getChapterIndex());
            }

            // Only action type 1 carries remark text; other types send an empty remark.
            if (bookNote.getActionType() == 1) {
                rawNote.setRemark(bookNote.getRemarksText());
            } else {
                rawNote.setRemark("");
            }
            // Times are sent as "yyyy-MM-dd HH:mm:ss" strings built from the stored millisecond
            // values.
            rawNote.setLastupdateDate(DateUtil2.formatDate(bookNote.getLastModifyTime(), "yyyy-MM-dd HH:mm:ss"));
            rawNote.setCreateDate(DateUtil2.formatDate(bookNote.getCreateTime(), "yyyy-MM-dd HH:mm:ss"));
            rawNote.setBookName(bookNote.getBookTitle());
            rawNote.setChapterName(bookNote.getChapterTitle());

            rawNote.setOrigText(bookNote.getOriginalText());
            rawNote.setPersent(0.0F);
            rawNote.setFileName("");

            rawNotes.add(rawNote);
        }

        String raw = JsonUtil.getGson().toJson(rawNotes);

        // An exception here propagates, so no sync time is stamped and nothing is deleted.
        success = notesService.updateNoteProgress(username, raw);


        if (success) {

            // One timestamp is shared by the whole batch; saving before the delete step means
            // deleted notes are first updated and then removed.
            long lastSyncTime = System.currentTimeMillis();
            for (BookNote bookNote : canUploadBookNotes) {
                bookNote.setLastSyncTime(lastSyncTime);
                noteDao.saveOrUpdate(bookNote);
            }
        }

        // Runs only when the upload succeeded.
        if (success) {
            deleteSyncedNotes(deleteIds);
        }

        return success;
    }

    private void deleteSyncedNotes(Map<String, String> needDeleteBookNotes) {
        if (needDeleteBookNotes == null || needDeleteBookNotes.size() == 0) {
            return;
        }
        // Deletion is by rid; the map keys hold each rid once.
        for (String rid : needDeleteBookNotes.keySet()) {
            noteDao.deleteById(rid);
        }
    }


    /**
     * Six indices joined by "_": start, end and page start, each as showable index then index
     * within it; e.g. 3, 10, 4, 2, 3, 0 gives "3_10_4_2_3_0".
     */
    private String buildRawPosition(BookNote bookNote) throws Exception {
        if (bookNote == null) {
            return "";
        }
        return String.valueOf(bookNote.getStartShowableIndex()) + "_" + String.valueOf(bookNote.getStartIndexOfShowable())
                + "_" + String.valueOf(bookNote.getEndShowableIndex()) + "_" + String.valueOf(bookNote.getEndIndexOfShowable())
                +"_"+String.valueOf(bookNote.getPageStartShowableIndex())+"_"+String.valueOf(bookNote.getPageStartIndexOfShowable());
    }


    @Override
    public boolean isSingleTask() {
        return true;
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel() {
        return LoginCheckLevel.HIGH;
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
