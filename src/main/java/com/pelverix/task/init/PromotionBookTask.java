/*
 * Fetches a promotion book in the background. When the book names both a chapter and a book, it
 * switches the app's channel name to a promotion variant and stores it, then queues opening that
 * chapter unless the book was opened before. The fetched record stays readable through
 * getPromotionBook, and the fetch outcome through getSucceeded.
 */
package com.pelverix.task.init;

import commonutil.StringUtil;

import ads.RemarkRequest;

import promotion.PromotionApi;

import com.core.sdk.core.Logger;
import com.core.sdk.task.BackgroundTask;
import com.pelverix.activity.MainActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.ApkExtraInfo;
import com.pelverix.model.ChapterOpenTask;
import com.pelverix.util.AppPreferences;

import java.util.concurrent.atomic.AtomicBoolean;

public class PromotionBookTask extends BackgroundTask {

    private final String tag = PromotionBookTask.class.getSimpleName();

    private volatile RemarkRequest promotionBook = null;

    /**
     * Starts true, so it reads true before the task has run; it is set false only when the API
     * call throws.
     */
    private final AtomicBoolean succeeded = new AtomicBoolean(true);

    @Override
    protected Object doInBackground() throws Exception {
        return loadPromotionBook2();
    }

    public AtomicBoolean getSucceeded() {
        return succeeded;
    }

    /**
     * Returns null when the fetch fails or yields nothing, and promotionBook is left unchanged
     * then. When either id is empty it returns the record without touching the channel.
     */
    protected RemarkRequest loadPromotionBook2() throws Exception {
        RemarkRequest tob = null;
        try {
            tob = PromotionApi.getInstance().fetchPromotionBook();
            succeeded.set(true);
        } catch (Exception e) {
            succeeded.set(false);
            Logger.e(tag, "loadPromotionBook()接口调用出错：", e);
        }
        if (tob == null) {
            Logger.e(tag, "tob is null");
            return null;
        }
        promotionBook = tob;
        String chapterID = tob.getChapterId();
        if (StringUtil.isEmpty(chapterID)) {
            Logger.e(tag, "chapter_id is null");
            return tob;
        }
        String bookID = tob.getBookId();
        if (StringUtil.isEmpty(bookID)) {
            Logger.e(tag, "book_id is null");
            return tob;
        }
        String currChannelName = StringUtil.toLowerCase(SupperApplication.getChannelName());
        String xxlChannelName = StringUtil.toLowerCase(tob.getChannel());
        if (StringUtil.isNotEmpty(xxlChannelName)) {
            xxlChannelName = "_" + xxlChannelName;
        } else {
            xxlChannelName = "";
        }
        // 当前渠道名不含 _xxl 时，追加 _xxl 及推广渠道后缀
        if (!StringUtil.isNotEmpty(currChannelName) || !currChannelName.contains("_xxl")) {
            currChannelName = currChannelName + "_xxl" + xxlChannelName;
        }
        ApkExtraInfo remarkRequest = tob.toApkRemarkInfo();
        remarkRequest.setChannel(currChannelName);

        Logger.e(tag, "chapter_id=" + chapterID + ",book_id=" + bookID + ",channelName=" + currChannelName);

        // The new channel is saved as the first channel name and set on the application. A failure
        // here is printed, and the chapter-open step still runs.
        try {
            AppPreferences.setFirstChannelName(currChannelName);
            SupperApplication.setChannelName(currChannelName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!ChapterOpenTask.isOpened(remarkRequest.getBookId())) {
            ChapterOpenTask chapterOpenTask = new ChapterOpenTask(bookID, -1, chapterID);
            MainActivity.addWork(chapterOpenTask, tag + "->doInBackground()");
        } else {
            Logger.e(tag, "这本书籍已经打开过");
        }

        return tob;
    }


    public RemarkRequest getPromotionBook() {
        return promotionBook;
    }

}
