/*
 * Uploads only the reading records changed since the stored sync date, and stamps that date when
 * the upload succeeds. Unless forced, a run is skipped within 2 hours of the last sync on Wi-Fi
 * and within 4 hours otherwise. Candidate records are matched to their books in one batch query.
 * Imported books and books whose id equals their md5 id are dropped, and the rest are turned into
 * ReadProgress entries carrying book metadata. The result is null when skipped or when nothing
 * qualifies, otherwise the upload result.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.core.ReadRecord;
import com.pelverix.db.BookDao;
import com.pelverix.db.ProgressSyncDateDao;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.model.Book;
import com.pelverix.model.ProgressSyncDate;
import com.pelverix.model.ReadProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.UserService;
import commonutil.DateUtil2;
import commonutil.NetworkUtil;
import commonutil.StringUtil;
import com.pelverix.util.AppPreferences;

/**
 * 更新用户全部阅读进度
 */
public class UserCloudUpdateProgressTask extends AccountAuthenticatedTask {

    /**
     * 阅读记录，保存本地
     */
    @Inject
    ReadRecordDao readRecordDao;

    /**
     * 书籍库，保存本地
     */
    @Inject
    BookDao bookDao;

    /**
     * 阅读进度提交同步日期，保存本地
     */
    @Inject
    ProgressSyncDateDao progressSyncDao;

    /**
     * 阅读进度服务
     */
    @Inject
    UserService progressService;

    /**
     * Created once per instance and appended on every call, so getTimingLog returns lines from all
     * runs of this instance.
     */
    private StringBuilder timingLog = new StringBuilder();

    /**
     * Holds the date written by the last successful upload, "" before any.
     */
    private String lastUpdateDate = "";

    /**
     * Set only through the two-argument constructor. When true it bypasses the time limit and
     * makes isSingleTask return false.
     */
    private boolean forced = false;

    @Override
    protected Object run(Account data) throws Exception {
        return this.syncLocalProgress(data);
    }

    public UserCloudUpdateProgressTask(Context context) {
        super(context);
    }

    public UserCloudUpdateProgressTask(Context context, boolean forced) {
        super(context);
        this.forced = forced;
    }

    @Override
    public boolean isSingleTask() {
        return !forced;
    }

    protected Boolean syncLocalProgress(Account account) throws Exception {
        /**
         * 1、获取本地阅读记录，且必须满足如下条件，然后打包成阅读进度列表:
         *    a、最后阅读时间为空或大于上次同步时间；
         *    b、本地书籍从服务器下载；
         *    c、存在该阅读的本地书籍；
         * 2、将阅读进度从数据打包成服务器接口参数
         * 3、从数据库中获取上次同步时间
         */

        String userId = account.name;

        // Read before the credential check and dereferenced right away, so the lookup must return
        // an object.
        ProgressSyncDate syncDate = progressSyncDao.getProgressSyncDate(userId);//记录上次上传时间

        String syncDateStr = syncDate.getLastUpdateDate();

        if (StringUtil.isEmpty(userId) || StringUtil.isEmpty(getLoginPwd())) {
            return null;
        }

        long startTime = System.currentTimeMillis();//准备执行时间

        long lastSyncTime = DateUtil2.getMillonsByDateStr(syncDateStr, "yyyy-MM-dd HH:mm:ss");

        if (!forced) {
            //用户非强制触发，存在最低执行时间限制
            if (NetworkUtil.isWifi(getContext())) {
                //连接wifi时，最少每2小时请求一次
                if (startTime - lastSyncTime < 1000 * 60 * 60 * 2) {
                    return null;
                }
            } else {
                //无wifi时，最少每4小时请求一次
                if (startTime - lastSyncTime < 1000 * 60 * 60 * 4) {
                    return null;
                }
            }
        }

        long readRecordListStart = System.currentTimeMillis();
        List<ReadRecord> readRecordList = readRecordDao.getReadRecordList();//全量阅读记录
        long readRecordListEnd = System.currentTimeMillis();
        timingLog.append("读取本地阅读记录耗时:").append(((readRecordListEnd - readRecordListStart))).append("\n");

        List<ReadProgress> uploadProgressList = new ArrayList<>();//阅读进度列表
        List<ReadRecord> readRecordDataList = new ArrayList<>();
        List<String> bookIds = new ArrayList<>();
        for (ReadRecord readRecord : readRecordList) {
            if (readRecord == null) {
                continue;
            }
            String sBookId = readRecord.getBookId();

            if (StringUtil.isEmpty(sBookId)) {
                continue;
            }

            // Records without a last read date are always candidates. Dated records are skipped
            // when their date is at or before the last sync.
            if (StringUtil.isNotEmpty(readRecord.getLastReadDate())) {
                long lastReadDate = DateUtil2.getMillonsByDateStr(readRecord.getLastReadDate(), "yyyy-MM-dd HH:mm:ss");

                if (lastReadDate <= lastSyncTime) {
                    continue;
                }
            }

            readRecordDataList.add(readRecord);
            bookIds.add(readRecord.getBookId());
        }
        // With no candidates the book query is skipped.
        if (bookIds.size() == 0) {
            return null;
        }


        // One batch query replaces the per-record lookups that UpdateProgressTask makes.
        List<Book> bookList = bookDao.getBookListByIds(bookIds);

        Map<String, Book> bookMap = new HashMap<>();

        // Keyed by book id, so each record below finds its book with a map lookup.
        for (Book book : bookList) {
            bookMap.put(book.getBookID(), book);
        }
        if (bookMap.size() == 0) {
            return null;
        }
        for (ReadRecord readRecord : readRecordDataList) {

            String sBookId = readRecord.getBookId();

            // This check also drops ids made only of whitespace.
            if (sBookId == null || sBookId.trim().length() == 0) {
                continue;
            }
            Book book = bookMap.get(sBookId);
            if (book == null) {
                continue;
            }
            if (book.isImportedBook()) {
                continue;
            }
            String bookId = book.getBookID();
            String md5BookId = book.getMd5BookId();
            if (bookId.equalsIgnoreCase(md5BookId)) {
                continue;
            }
            ReadProgress rp = new ReadProgress(readRecord.getBookId(), readRecord.getChapterIndex(), readRecord.getProgressOfChapter(), readRecord.getProgressOfAll(), readRecord.getLastReadDate());
            rp.setBookTitle(book.getBookTitle());
            rp.setBookAuthor(book.getBookAuthor());
            rp.setBookCoverURL(book.getBookCoverURL());
            rp.setEbookURL(book.getBookURL());
            rp.setBookSize(book.getBookSize());
            rp.setBookScore(book.getBookScore());
            rp.setBookid(book.getBookID());

            uploadProgressList.add(rp);
        }

        long getReadRecordDateEndTime=System.currentTimeMillis();
        timingLog.append("获取可符合条件数据耗时:").append(String.valueOf((getReadRecordDateEndTime - readRecordListEnd))).append("\n");


        timingLog.append("本次同步进度书籍:").append(uploadProgressList.size()).append("\n");

        // Nothing to upload returns null, leaving the sync date unchanged so these records are
        // checked again next run.
        if(uploadProgressList.size()==0){
            //没有阅读进度
            return null;
        }

        boolean uploadResult = progressService.syncCloudBooks(uploadProgressList);

        long serviceTime = System.currentTimeMillis();
        timingLog.append("服务器耗时:").append(String.valueOf((serviceTime - getReadRecordDateEndTime))).append("\n");


        if (uploadResult) {
            // The same pattern is parsed when computing lastSyncTime and by UpdateProgressTask, so
            // the two must stay equal.
            // Stamped from before the records were collected (one second back, as the pattern keeps
            // whole seconds), so reads saved during collection or upload are sent next run.
            syncDate.setLastUpdateDate(DateUtil2.formatDate(startTime - 1000, "yyyy-MM-dd HH:mm:ss"));
            syncDate.setUserId(userId);
            this.lastUpdateDate = syncDate.getLastUpdateDate();
            progressSyncDao.createOrUpdate(syncDate);
            // Called only after a successful upload, together with the stored sync date.
            AppPreferences.updateUserSyncTime();
        }

        long saveServiceTime = System.currentTimeMillis() - serviceTime;

        timingLog.append("保存最后同步时间耗时:").append(String.valueOf((saveServiceTime))).append("\n");

        // A false result leaves the sync date as it was, so the same records are offered again
        // next run.
        return uploadResult;
    }

    /**
     * Returns every line appended since this instance was created, across all its runs.
     */
    public String getTimingLog() {
        return timingLog.toString();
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
