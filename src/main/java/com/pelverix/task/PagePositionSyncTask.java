/*
 * Returns the reading-position and note records for one book, optionally refreshing them from the
 * server first. Local books (bookFrom "0") and runs with syncRemote false read straight from the
 * local DAO. Otherwise the server's raw notes go through convertRawNotes, and each one is inserted
 * or updated depending on whether its rid is already stored. The book's list is then read back
 * from the DAO. The HIGH login level and single-task mode are reported to the account task base.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import app.api.UserService;
import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.db.PageInfoPositionRecordDao;
import com.pelverix.model.BookNote;
import com.pelverix.model.RawNote;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import commonutil.DateUtil2;
import commonutil.StringUtil;

public class PagePositionSyncTask extends AccountAuthenticatedTask{

    private PageInfoPositionRecordDao.PageInfoSummary book;

    private boolean syncRemote;

    @Inject
    UserService remoteService;

    @Inject
    PageInfoPositionRecordDao recordDao;

    @Override
    protected Object run(Account account) throws Exception {
        return loadPagePositions(account);
    }

    public PagePositionSyncTask(Context context, PageInfoPositionRecordDao.PageInfoSummary book, boolean syncRemote){
        super(context);
        this.book=book;
        this.syncRemote=syncRemote;
    }

    protected List<BookNote> loadPagePositions(Account account) throws Exception {
        String userID=account.name;
        if (StringUtil.isEmpty(userID)) {
            // A missing user or book gives null, not an empty list.
            return null;
        }
        if (book == null) {
            return null;
        }
         if (book.getBookFrom().equals("0")) {
            return recordDao.getPageInfoPositionRecordListByBookId(book.getBookId());
        }
        if (!syncRemote) {
            return recordDao.getPageInfoPositionRecordListByBookId(book.getBookId());
        }
        List<RawNote> list = remoteService.getNoteProgressByBook(userID,book.getBookId());
        // An empty server reply returns null without reading local records, even if some exist.
        if (list == null || list.size() == 0) {
            return null;
        }
        List<BookNote> positions = convertRawNotes(list);
        // Loaded once before the loop, and rids saved during the loop are not added to it, so two
        // notes with the same rid in one reply both take the saveOrUpdate path.
        Map<String,String> rids = recordDao.getAllRid();
        for (BookNote p : positions) {
            if(!rids.containsKey(p.getRid())){
                recordDao.saveOrUpdate(p);
            }else{
                recordDao.update(p);
            }
        }
        return recordDao.getPageInfoPositionRecordListByBookId(book.getBookId());
    }


    /**
     * Builds BookNote records from raw server notes by splitting each position string on "_". Each
     * record is marked bookFrom "1", and its sync time and modify time are both set to the note's
     * last-update time.
     */
    public static List<BookNote> convertRawNotes(List<RawNote> list) throws Exception {
        if(list==null||list.size()==0)return null;
        List<BookNote> positions = new ArrayList<BookNote>();
        for (RawNote n : list) {
            String rawWords = n.getRawPosition();
            if(StringUtil.isEmpty(rawWords))continue;
            // Notes with no position, no "_" or fewer than six parts are skipped without notice.
            if(!rawWords.contains("_"))continue;
            // For example, "3_10_3_42_2_0" gives start 3/10, end 3/42 and page start 2/0; parts
            // after the sixth are ignored.
            String ss[] = rawWords.split("_");
            if(ss.length<6)continue;
            BookNote pageInfoPositionRecord = new BookNote();
            pageInfoPositionRecord.setRid(n.getRawID());
            pageInfoPositionRecord.setChapterIndex(n.getChapterIndex());
            pageInfoPositionRecord.setBookId(n.getBookID());
            // A non-numeric type or position part throws and stops the whole conversion, whereas a
            // bad last-update date below only falls back to 0.
            pageInfoPositionRecord.setActionType(Integer.parseInt(n.getRawType()));
            pageInfoPositionRecord.setRemarksText(n.getRemark());
            pageInfoPositionRecord.setCreateTime(DateUtil2.getMillonsByDateStr(n.getCreateDate(), "yyyy-MM-dd HH:mm:ss"));
            pageInfoPositionRecord.setStartShowableIndex(Integer.parseInt(ss[0]));
            pageInfoPositionRecord.setStartIndexOfShowable(Integer.parseInt(ss[1]));
            pageInfoPositionRecord.setEndShowableIndex(Integer.parseInt(ss[2]));
            pageInfoPositionRecord.setEndIndexOfShowable(Integer.parseInt(ss[3]));
            int pageStartShowableIndex = Integer.parseInt(ss[4]);
            pageInfoPositionRecord.setPageStartShowableIndex(pageStartShowableIndex);
            int pageStartIndexOfShowable = Integer.parseInt(ss[5]);
            pageInfoPositionRecord.setPageStartIndexOfShowable(pageStartIndexOfShowable);
            pageInfoPositionRecord.setBookTitle(n.getBookName());
            pageInfoPositionRecord.setChapterTitle(n.getChapterName());
            pageInfoPositionRecord.setOriginalText(n.getOrigText());
            pageInfoPositionRecord.setBookFrom("1");
            // If the last-update date cannot be parsed, both the sync time and the modify time
            // stay 0.
            long timeNow = 0;
            try {
                timeNow = DateUtil2.getMillonsByDateStr(n.getLastupdateDate(), "yyyy-MM-dd HH:mm:ss");
            } catch (Exception e) {
                e.printStackTrace();
            }
            pageInfoPositionRecord.setLastSyncTime(timeNow);
            pageInfoPositionRecord.setLastModifyTime(timeNow);
            positions.add(pageInfoPositionRecord);
        }
        return positions;
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel() {
        return LoginCheckLevel.HIGH;
    }

    @Override
    public boolean isSingleTask() {
        return true;
    }
}
