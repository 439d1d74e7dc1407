/*
 * Downloads the user's server progress and writes each entry into the local read records when its
 * overall percent is at or above the local one. Nothing is uploaded, and no sync date or
 * submission parameter is stored. When at least one entry is processed, the bookshelf is told to
 * reload. The result is false on missing credentials, an empty server list, or when every entry
 * fails.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.core.ReadRecord;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.ReadProgress;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.UserService;
import commonutil.StringUtil;

/**
 * 更新用户全部阅读进度
 */
public class UserCloudUpdateLocalProgressTask extends AccountAuthenticatedTask {

    /**
     * 阅读记录，保存本地
     */
    @Inject
    ReadRecordDao readRecordDao;

    /**
     * 阅读进度服务
     */
    @Inject
    UserService progressService;


    @Override
    protected Object run(Account data) throws Exception {
        return this.applyCloudProgress(data);
    }

    public UserCloudUpdateLocalProgressTask(Context context) {
        super(context);
    }


    /**
     * True when at least one server entry is processed without an exception, even if every local
     * record was ahead and nothing changed.
     */
    protected Boolean applyCloudProgress(Account account) throws Exception {
        /**
         * 1、从服务器获取全量阅读记录
         * 2、遍历阅读记录，逐条更新本地阅读进度
         * 3、如果本地阅读进度小于服务器，则更新本地阅读进度
         * 4、如果本地阅读进度大于服务器，则忽略
         */

        String userId = account.name;

        if (StringUtil.isEmpty(userId) || StringUtil.isEmpty(getLoginPwd())) {
            return false;
        }

        List<ReadProgress> serviceReadProgressList = progressService.getProgressBooksByUser(account.name, this.getLoginPwd());

        // A null or empty server list returns false before any local read.
        if (serviceReadProgressList == null || serviceReadProgressList.size() == 0) {
            return false;
        }

        int applyCnt = 0;

        List<ReadRecord> readRecordList = readRecordDao.getReadRecordList();//全量阅读记录

        // Reversal sets the processing order, so when one book appears more than once, the entry
        // handled last decides the record.
        Collections.reverse(serviceReadProgressList);

        // Only the keys are used, as a set of book ids that already have local records.
        Map<String, ReadRecord> readRecordMap = new HashMap<>();
        for (ReadRecord record : readRecordList) {
            record.setUserId(userId);
            readRecordMap.put(record.getBookId(), null);
        }

        for (ReadProgress serviceReadProgress : serviceReadProgressList) {
            try {
                ReadRecord localReadRecord = null;
                // New records are made only for books absent locally. Existing ones are re-read,
                // so saves made earlier in this loop are seen.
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
                // These objects are not stored or returned afterwards, so the sid and user id set
                // here do not leave this method.
                serviceReadProgress.setSid(serviceReadProgress.getBookid() + userId);
                serviceReadProgress.setUserId(userId);
                // Counts every entry handled without an exception, including entries where the
                // local record was kept.
                applyCnt++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (applyCnt > 0) {
            // The shelf shows the records it holds: it reads them again.
            BookShelfFragment.sendOpenBookEvent(null, -1, SupperApplication.getDefaultMessageSender());
        }
        return applyCnt > 0;
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel() {
        return LoginCheckLevel.HIGH;
    }

    @Override
    protected boolean isOpened() {
        return false;
    }

    @Override
    public boolean isSingleTask() {
        return true;
    }
}
