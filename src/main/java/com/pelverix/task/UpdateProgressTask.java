/*
 * Uploads the progress of every local reading record whose book is known locally, then downloads
 * the user's server progress and merges it back into the local read records. Each upload entry is
 * first saved as a local submission parameter whose sid is book id plus user id. After a
 * successful upload and download, the sync date is stored, and server entries that differ from the
 * saved parameters are applied to local records and saved as parameters. The result is the full
 * parameter list, reversed. It is null when credentials are missing or the upload fails. Elapsed
 * milliseconds of each phase are appended to timingLog.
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
import com.pelverix.db.UpdateProgressParamDao;
import com.pelverix.model.Book;
import com.pelverix.model.ProgressSyncDate;
import com.pelverix.model.ReadProgress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.UserService;
import commonutil.DateUtil2;
import commonutil.StringUtil;

/**
 * 更新用户全部阅读进度
 */
public class UpdateProgressTask extends AccountAuthenticatedTask {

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
     * 阅读进度提交参数，保存本地
     */
    @Inject
    UpdateProgressParamDao progressParamDao;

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
     * Set to the date just written to the sync record once the server list is fetched; stays ""
     * until then.
     */
    private String lastUpdateDate = "";

    /**
     * Rebuilt at the start of every syncProgress call, so it only holds the latest run's
     * "label:milliseconds" lines.
     */
    StringBuilder timingLog=null;

    /**
     * The account supplied by the base class is passed straight on, and the list or null becomes
     * the task result.
     */
    @Override
    protected Object run(Account data) throws Exception {
        return this.syncProgress(data);
    }

    public UpdateProgressTask(Context context) {
        super(context);
    }


    /**
     * Phases run in a fixed order: build the list, save the parameters, read the sync record,
     * check credentials, upload, download, stamp the date, merge, and read the parameters back.
     */
    protected List<ReadProgress> syncProgress(Account account) throws Exception {
        /**
         * 1、从数据库中获取全量阅读记录【阅读进度条数，并不一定等于书籍数】
         * 2、将阅读进度从数据打包成服务器接口参数
         * 3、从数据库中获取上次同步时间
         */

        timingLog = new StringBuilder();

        // The account name is the user id. It keys the sync record and is appended to every sid.
        String userId = account.name;

        long startTime = System.currentTimeMillis();

        timingLog.append("开始时间:").append(String.valueOf(startTime)).append("\n");

        List<ReadRecord> readRecordList = readRecordDao.getReadRecordList();//全量阅读记录

        long readRecordListTime = System.currentTimeMillis();
        timingLog.append("readRecordListTime:").append(String.valueOf((readRecordListTime - startTime))).append("\n");

        List<ReadProgress> uploadProgressList = new ArrayList<>();//阅读进度列表

        // Records are dropped when null, when the book id is blank, when the book is missing or
        // its lookup throws, when the book is imported, or when its id equals its md5 id ignoring
        // case.
        for (ReadRecord readRecord : readRecordList) {
            if (readRecord == null) {
                continue;
            }
            String sBookId = readRecord.getBookId();
            if (sBookId == null || sBookId.trim().length() == 0) {
                continue;
            }

            Book book = null;
            try {
                // A failing lookup is printed and treated as a missing book, so one bad row does
                // not stop the loop.
                book = bookDao.getBook(sBookId);
            } catch (Exception e) {
                e.printStackTrace();
            }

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
            // The position comes from the read record and the descriptive fields from the book
            // row. The book id is set from the book, which matches the record's id used in the
            // lookup.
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

        long paramTime = System.currentTimeMillis();
        timingLog.append("paramTime:").append(String.valueOf((paramTime - readRecordListTime))).append("\n");

        // Parameters are saved before the credential check and the upload, so they stay stored
        // even when those fail. For book "B12" and user "ann" the sid is "B12ann".
        for (ReadProgress param : uploadProgressList) {
            param.setSid(param.getBookid() + userId);
            param.setUserId(userId);
            progressParamDao.saveUpdateProgressParam(param);
        }

        long saveParamsTime = System.currentTimeMillis();
        timingLog.append("saveParamsTime:").append(String.valueOf((saveParamsTime - paramTime))).append("\n");

        // syncDate is later dereferenced without a null check, so this lookup must return an
        // object for the user.
        ProgressSyncDate syncDate = progressSyncDao.getProgressSyncDate(userId);//获取上次上传时间

        long readConfigTime = System.currentTimeMillis();
        timingLog.append("readConfigTime:").append(String.valueOf((readConfigTime - saveParamsTime))).append("\n");

        // Missing user id or password ends the run with null. Parameters are already saved, but
        // nothing is sent and the sync date is left alone.
        if (StringUtil.isEmpty(userId) || StringUtil.isEmpty(getLoginPwd())) {
            return null;
        }

        // A false upload result returns null before the download, so the sync date is not
        // advanced.
        boolean uploadResult = progressService.syncCloudBooks(uploadProgressList);

        if (!uploadResult) {
            return null;
        }
        List<ReadProgress> serviceReadProgressList = progressService.getProgressBooksByUser(account.name, this.getLoginPwd());

        long serviceTime = System.currentTimeMillis();
        timingLog.append("serviceTime:").append(String.valueOf((serviceTime - readConfigTime))).append("\n");

        // The sync date is stored after the download and before the merge, stamped from before the
        // records were read (one second back), so reads saved meanwhile are sent next run. The
        // pattern must match the one UserCloudUpdateProgressTask parses for its time check.
        syncDate.setLastUpdateDate(DateUtil2.formatDate(startTime - 1000, "yyyy-MM-dd HH:mm:ss"));
        syncDate.setUserId(userId);
        this.lastUpdateDate = syncDate.getLastUpdateDate();
        progressSyncDao.createOrUpdate(syncDate);

        // Read after the saves above, so it includes this run's entries as well as earlier ones.
        List<ReadProgress> localReadProgressList = progressParamDao.getUpdateProgressParamList(userId);//更新后的本地阅读进度列表

        Map<String, String> saveData = new HashMap<>();
        if (localReadProgressList != null && localReadProgressList.size() > 0) {
            //1、如果本地数据不为空
            for (ReadProgress progress : localReadProgressList) {
                // The key joins book id, last read date, total percent and chapter percent with no
                // separator. A server entry equal on all four counts as already known.
                saveData.put(progress.getBookid() + progress.getLastReadDate() + progress.getTotalPercent() + progress.getPerInChapter(), "");
            }
        }
        if (serviceReadProgressList != null && serviceReadProgressList.size() > 0) {
            //1、如果服务器数据不为空
            Collections.reverse(serviceReadProgressList);
            // Used only as a set of local book ids, so its values are null. The loop also sets the
            // user id on the in-memory records without saving them.
            Map<String, ReadRecord> readRecordMap = new HashMap<>();
            for (ReadRecord record : readRecordList) {
                record.setUserId(userId);
                readRecordMap.put(record.getBookId(), null);
            }
            for (ReadProgress serviceReadProgress : serviceReadProgressList) {
                if (saveData.containsKey(serviceReadProgress.getBookid() + serviceReadProgress.getLastReadDate() + serviceReadProgress.getTotalPercent() + serviceReadProgress.getPerInChapter())) {
                    continue;
                }
                try {
                    ReadRecord localReadRecord = null;
                    // Books with no local record get a new record. Others are re-read from the
                    // DAO, so an earlier save in this loop for the same book is seen.
                    if (!readRecordMap.containsKey(serviceReadProgress.getBookid())) {
                        localReadRecord = ReadRecord.newRecord(serviceReadProgress.getBookid());
                    } else {
                        localReadRecord = readRecordDao.getReadRecord(serviceReadProgress.getBookid());
                    }
                    //本地阅读进度小于服务器，则更新本地阅读进度
                    if (localReadRecord.getProgressOfAll() <= serviceReadProgress.getTotalPercent()) {
                        localReadRecord.setBookId(serviceReadProgress.getBookid());
                        localReadRecord.setChapterIndex(serviceReadProgress.getChapter());
                        localReadRecord.setUserId(userId);
                        localReadRecord.setProgressOfAll(serviceReadProgress.getTotalPercent());
                        localReadRecord.setProgressOfChapter(serviceReadProgress.getPerInChapter());
                        localReadRecord.setLastReadDate(serviceReadProgress.getLastReadDate());
                        readRecordDao.saveReadRecordOffset(localReadRecord);
                    }
                    // The server entry is stored as a parameter whether or not the local record
                    // changed, so the next run's key set skips it.
                    serviceReadProgress.setSid(serviceReadProgress.getBookid() + userId);
                    serviceReadProgress.setUserId(userId);
                    progressParamDao.saveUpdateProgressParam(serviceReadProgress);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The list is reversed in place, so the DAO must return a non-null list.
        List<ReadProgress> fList = progressParamDao.getUpdateProgressParamList(userId);

        Collections.reverse(fList);

        // This already holds elapsed milliseconds since the download finished, not a timestamp.
        long saveServerDataTime = System.currentTimeMillis() - serviceTime;

        timingLog.append("saveServerDataTime:").append(String.valueOf((saveServerDataTime))).append("\n");

        return fList;
    }

    /**
     * NORMAL, while the other account tasks shown use HIGH.
     */
    @Override
    public LoginCheckLevel getCheckLoginLevel() {
        return LoginCheckLevel.NORMAL;
    }
}
