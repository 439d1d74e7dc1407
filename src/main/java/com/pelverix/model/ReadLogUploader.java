/*
 * Buffers reading-time records in a pending JSON file and uploads them in batches, keeping failed
 * batches in a second file for later retries. saveReadLog2 hands records to a two-thread pool,
 * where SaveReadLogTask appends to the pending file and may then run SendReadLogTask.
 * SendReadLogTask uploads the whole pending list, moves it to the fail list on failure, empties
 * the pending file and retries the fail list. Both tasks lock on ReadLogUploader.class around each
 * file read-modify-write, so the two pool threads cannot interleave and lose records.
 */
package com.pelverix.model;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.BaseActivity;
import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.Logger;
import com.google.gson.reflect.TypeToken;
import com.pelverix.activity.MainActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.service.SettingService;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;
import app.api.BookApi;
import commonutil.FileUtil;
import commonutil.JsonUtil;
import commonutil.NetworkUtil;
import commonutil.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReadLogUploader implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Two worker threads; the class lock in the tasks, not the pool size, keeps file access to one
     * task at a time.
     */
    static ExecutorService executor = Executors.newFixedThreadPool(2);

    /**
     * A null list leaves the file untouched, while an empty list writes an empty JSON array, which
     * is how the pending file gets cleared.
     */
    private static void saveReadTimeItemByFilePath(List<ReadLog> readTimeItemList) {
        if (readTimeItemList == null)
            return;
        String filePath = PathUtil.getConfPath() + "rl.rlg_send_no";
        try {
            FileUtil.saveTextToFilePath(filePath, JsonUtil.getGson().toJson(readTimeItemList));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Never returns null: a missing, blank or unparsable file gives a new empty list, so callers
     * can add to it directly.
     */
    private static List<ReadLog> getReadTimeItemByFilePath() {
        String path = PathUtil.getConfPath() + "rl.rlg_send_no";
        List<ReadLog> lastList = null;
        try {
            String json = FileUtil.getTextByFilePath(path);
            if (StringUtil.isNotEmpty(json)) {
                lastList = JsonUtil.getGson().fromJson(json, new TypeToken<List<ReadLog>>() {
                }.getType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (lastList == null) {
            lastList = new ArrayList<>();
        }
        return lastList;
    }

    /**
     * Same empty-list fallback, for the fail file.
     */
    private static List<ReadFailModel> getReadTimeFailModelListByFilePath(String path) {
        List<ReadFailModel> lastList = null;
        try {
            String json = FileUtil.getTextByFilePath(path);
            if (StringUtil.isNotEmpty(json)) {
                lastList = JsonUtil.getGson().fromJson(json, new TypeToken<List<ReadFailModel>>() {
                }.getType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (lastList == null) {
            lastList = new ArrayList<>();
        }
        return lastList;
    }

    /**
     * Whether to send right after saving comes from getA12() of the stored Umeng config, where 1
     * means send.
     */
    public static void saveReadLog2(ReadLog readTimeItem) {
        saveReadLog2(readTimeItem, AppPreferences.getUmengConfig().getA12() == 1);
    }

    public static void saveReadLog2(ReadLog readTimeItem, boolean needSend) {
        if (readTimeItem == null)
            return;
        Logger.d("ReadLog", "saveReadLog2(" + readTimeItem.getReadTime() + "),needSend=" + needSend);
        // Records under 60 seconds of read time are not saved, but they still trigger an upload of
        // whatever is already pending.
        if (readTimeItem.getReadTime() < 60) {
            sendReadLog2();
            return;
        }
        executor.execute(new SaveReadLogTask(readTimeItem, needSend));
    }

    public static void sendReadLog2() {
        executor.execute(new SendReadLogTask(false));
    }

    /**
     * Appends a batch to the fail file with its upload UUID, the current time for the seven-day
     * cutoff, and the user id when one is stored.
     */
    private static void addToFailList(String uuid, List<ReadLog> lst) {
        String path = PathUtil.getConfPath() + "rl.rlg_s_fail";
        List<ReadFailModel> failModelList = getReadTimeFailModelListByFilePath(path);
        ReadFailModel rf = new ReadFailModel();
        rf.setUuid(uuid);
        rf.setLst(lst);
        rf.setSendDateTime(System.currentTimeMillis());
        UserInfo userInfo = AppPreferences.getUserInfo();
        if (userInfo != null) {
            rf.setUserId(userInfo.getUserID());
        }
        failModelList.add(rf);
        try {
            FileUtil.saveTextToFilePath(path, JsonUtil.getGson().toJson(failModelList));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Retries each stored batch with its original UUID, then rewrites the fail file with the
     * batches still kept. A batch leaves the file when its upload succeeds, when it has no
     * records, or when the retry fails and it is at least seven days old. For example, one batch
     * that uploads, one eight days old that fails and one a day old that fails leave only the
     * last.
     */
    private static void sendFailList(BookApi bookApi) {
        // A null api, as passed on the empty-pending path, gets a fresh BookApi.
        if (bookApi == null) {
            bookApi = new BookApi();
        }
        String path = PathUtil.getConfPath() + "rl.rlg_s_fail";
        List<ReadFailModel> failModelList = getReadTimeFailModelListByFilePath(path);
        Logger.e("ReadLog", "failModelList.size(old)=" + failModelList.size());
        if (failModelList.size() > 0) {
            List<ReadFailModel> newReadFailModelList = new ArrayList<>();
            for (ReadFailModel rf : failModelList) {
                if (rf.getLst() != null && rf.getLst().size() != 0) {
                    boolean uploadSuccess = false;
                    // An exception counts as a failed upload, so the batch is kept or aged out
                    // like any other failure.
                    try {
                        uploadSuccess = bookApi.addReadTime(rf.getUuid(), rf.getLst());
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.e("ReadLog", "uploadReadLog-2 Exception:", e);
                    }
                    if (uploadSuccess) {
                        newReadFailModelList.add(rf);
                    } else {
                        // 超过7天仍未上传成功的记录直接丢弃
                        if (Math.abs(System.currentTimeMillis() - rf.getSendDateTime()) >= (1000L * 60 * 60 * 24 * 7)) {
                            newReadFailModelList.add(rf);
                        }
                    }
                } else {
                    newReadFailModelList.add(rf);
                }
            }
            if (newReadFailModelList.size() > 0) {
                for (ReadFailModel rm : newReadFailModelList) {
                    failModelList.remove(rm);
                }
            }
        }
        Logger.e("ReadLog", "failModelList.size(new)=" + failModelList.size());
        try {
            FileUtil.saveTextToFilePath(path, JsonUtil.getGson().toJson(failModelList));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * needToastDialog only decides whether a successful upload posts WHAT_SHOW_TOAST_DIALOG to
     * MainActivity.
     */
    public static class SendReadLogTask implements Runnable {

        private final boolean needToastDialog;

        public SendReadLogTask(boolean needToastDialog) {
            this.needToastDialog = needToastDialog;
        }

        @Override
        public void run() {
            synchronized (ReadLogUploader.class) {
                try {
                    boolean networkAvailable = NetworkUtil.isAvailable(SupperApplication.getInstance());
                    Logger.e("ReadLog", "networkAvailable=" + networkAvailable);
                    // Without network nothing is read or cleared, so pending records wait for a
                    // later send.
                    if (!networkAvailable) return;
                    List<ReadLog> lst = getReadTimeItemByFilePath();
                    if (lst.size() == 0) {
                        Logger.e("ReadLog", "lst.size()=0");
                        sendFailList(null);
                        return;
                    }
                    BookApi bookApi = new BookApi();
                    boolean uploadSuce = false;
                    // A new UUID for each attempt; it is stored with the batch on failure, so
                    // retries reuse it.
                    String uuid = UUID.randomUUID().toString();
                    try {
                        uploadSuce = bookApi.addReadTime(uuid, lst);
                    } catch (Exception e) {
                        Logger.e("ReadLog", "uploadReadLog-1 Exception:", e);
                    }
                    Logger.e("ReadLog", "uploadSuc=" + uploadSuce + ",lst.size()=" + lst.size());
                    // The pending file is cleared after each attempt. On failure the batch is first
                    // moved to the fail list.
                    if (!uploadSuce) {
                        addToFailList(uuid, lst);
                    }
                    try {
                        lst.clear();
                        saveReadTimeItemByFilePath(lst);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs after a failure too, so a batch just moved to the fail list is retried
                    // once more in the same pass, with the same BookApi.
                    sendFailList(bookApi);
                    if (uploadSuce) {
                        if (needToastDialog) {
                            AppEvent appEvent = new AppEvent(BaseActivity.findLocation(MainActivity.class), SettingService.WHAT_SHOW_TOAST_DIALOG);
                            BaseApplication.getDefaultMessageSender().sendEvent(appEvent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Appends one record under the class lock, then, outside the lock, optionally sends on the
     * same pool thread.
     */
    public static class SaveReadLogTask implements Runnable {

        ReadLog readTimeItem;

        boolean needSend = false;

        public SaveReadLogTask(ReadLog readTimeItem, boolean needSend) {
            this.readTimeItem = readTimeItem;
            this.needSend = needSend;
        }

        @Override
        public void run() {
            synchronized (ReadLogUploader.class) {
                List<ReadLog> lst = getReadTimeItemByFilePath();
                lst.add(readTimeItem);
                try {
                    saveReadTimeItemByFilePath(lst);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (needSend) {
                // The dialog is requested only when isShowDuiHuanDialog() is false and the
                // record's tmpTotalTime is at least 1800.
                boolean needToastDialog = AppPreferences.isShowDuiHuanDialog() == false && readTimeItem.getTmpTotalTime() >= 1800;
                // run() is called directly, so the upload happens on this pool thread instead of
                // queuing a second task.
                new SendReadLogTask(needToastDialog).run();
            }
        }
    }
}
