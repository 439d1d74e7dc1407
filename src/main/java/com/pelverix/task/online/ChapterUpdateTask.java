/*
 * Brings a book's chapter list up to date by merging the chapters changed on the server since the
 * book's last recorded online update into the locally saved full list. Changed chapters are keyed
 * by id: status -1 removes a chapter, and any other status adds or replaces it. The merged list is
 * sorted and saved as JSON at the chapter list path, then the book's last update time is advanced
 * and the book is saved. When the server reports no changes, the local list is returned untouched
 * and nothing is saved.
 */
package com.pelverix.task.online;

import android.content.Context;

import app.api.BookApi;

import com.core.sdk.core.Logger;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.db.UpdateExtraInfoDao;
import com.pelverix.model.Book;
import com.pelverix.model.BookChapter;
import com.pelverix.model.BookUpdateInfo;
import com.pelverix.util.PathUtil;

import commonutil.FileUtil2;
import commonutil.JsonUtil;
import commonutil.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 获取增量更新的章节目录对象
 */
public class ChapterUpdateTask extends BaseRoboAsyncTask<List<BookChapter>> {

    @Inject
    BookDao bookDao;
    @Inject
    BookApi chapterApi;

    private final Book book;
    private final long updateTime;

    public ChapterUpdateTask(Context context, Book book, long updateTime) {
        super(context);
        this.book = book;
        // A non-positive updateTime is replaced by the time the task is constructed, not the time
        // it runs.
        this.updateTime = updateTime<=0?System.currentTimeMillis():updateTime;
    }

    protected List<BookChapter> loadUpdatedChapters() throws Exception
    {
        //尝试拉取本地已有的所有章节列表
        String bookId = book.getBookID();

        // May come back null or empty; it is then replaced with a new list so the merge below can
        // still run.
        List<BookChapter> oldAllList  = DownloadOnlineFreeBookTask.getAndSaveChapterInfoList(bookId, false);
        if (oldAllList == null || oldAllList.size() == 0) {
            oldAllList = new ArrayList<BookChapter>();
        }

        String lastTime = this.book.getLastUpdateTimeForOnLine();

        long lastUpdateTime = 0l;
        // Only an all-digit string is parsed; a digit string too long for a long throws, which is
        // swallowed and leaves 0.
        if (StringUtil.isNotEmpty(lastTime) && lastTime.matches("\\d+")) {
            try {
                lastUpdateTime = Long.parseLong(lastTime);
            } catch (Exception e) {
            }
        }

        // Fallback start time of 1988-08-08 08:08:08 in the device's time zone, used when no
        // usable last time is stored, so the server is asked for chapters changed since then.
        long defaultUpdateTime = toTimestamp(1988, 8, 8, 8, 8, 8);
        lastUpdateTime = lastUpdateTime <= 0 ? defaultUpdateTime : lastUpdateTime;

        List<BookChapter> newList = this.chapterApi.getChaptersByLastUpdateTime(bookId, lastUpdateTime);

        if (newList == null || newList.size() == 0) {
            Logger.e("TAG_CHAPTER_UPDATE", "GetChapterInfoListByUpdateTaskV2-->run(0),newList is empty,未获取到更新的章节");
            // Returned as loaded: no merge, no file write, and the book's stored update time is
            // left unchanged.
            return oldAllList;
        } else {
            Logger.e("TAG_CHAPTER_UPDATE", "GetChapterInfoListByUpdateTaskV2-->run(1),newList.size()=" + newList.size()+",更新到的章节数="+newList.size());
        }

        int oldChapterSize = oldAllList.size();
        // Keyed by chapter id so a server entry with the same id replaces the local one; the final
        // order comes from the sort below.
        LinkedHashMap<String,BookChapter> chapMaps = new LinkedHashMap<String, BookChapter>();

        for (BookChapter bookChapter : oldAllList) {
            // Local chapters get the book id set before keying; server chapters are stored as
            // received.
            bookChapter.setBookId(bookId);
            chapMaps.put(bookChapter.getId(), bookChapter);
        }

        Logger.e("TAG_CHAPTER_UPDATE", "GetChapterInfoListByUpdateTaskV2-->run(2),oldChapterMap.size()=" + chapMaps.size());

        for (BookChapter bookChapter : newList) {
            String chapterId = bookChapter.getId();
            Logger.e("TAG_CHAPTER_UPDATE", "GetChapterInfoListByUpdateTaskV2-->run(2-a),章节ID=" + chapterId + ",title=" + bookChapter.getTitle() + "_" + bookChapter.getName());

            // Status -1 removes the chapter whether or not it was known locally, and it is never
            // added.
            if(bookChapter.getStatus() == -1 ){
                if (chapMaps.containsKey(chapterId)) {
                    chapMaps.remove(chapterId);
                }
                Logger.e("TAG_CHAPTER_UPDATE", "GetChapterInfoListByUpdateTaskV2-->run(2-b),隐藏章节ID=" + chapterId + ",title=" + bookChapter.getTitle() + "_" + bookChapter.getName());
                continue;
            }

            if(!chapMaps.containsKey(chapterId)){
                Logger.e("TAG_CHAPTER_UPDATE", "GetChapterInfoListByUpdateTaskV2-->run(2-c),新增的章节ID=" + chapterId + ",title=" + bookChapter.getTitle() + "_" + bookChapter.getName()+",type="+bookChapter.getType());
            }

            // Example: local ids [1, 2, 3] with server entries 2 (status -1) and 4 leave the map
            // holding 1, 3, 4.
            chapMaps.put(chapterId, bookChapter);
        }

        // The loaded list object is cleared and refilled, so the returned list is that same
        // instance.
        oldAllList.clear();
        oldAllList.addAll(chapMaps.values());

        // Ordering comes from BookChapter's natural ordering.
        Collections.sort(oldAllList);

        Logger.e("TAG_CHAPTER_UPDATE", "GetChapterInfoListByUpdateTaskV2-->run(3),oldAllList.size()=" + oldChapterSize + ",newdAllList.size()=" + oldAllList.size());

        //存储全目录列表
        try{
            // If the file write or the book save throws, the error is only printed and the merged
            // list is still returned.
            FileUtil2.saveFileForText(PathUtil.getChapterInfoListPath(bookId),JsonUtil.getGson().toJson(oldAllList));
            //存储最后一次服务器更新时间
            if (updateTime > defaultUpdateTime) {
                // The constructor's time is stored only when it is later than the fallback date;
                // otherwise the current time is stored.
                book.setLastUpdateTimeForOnLine(String.valueOf(updateTime));
            } else {
                book.setLastUpdateTimeForOnLine(String.valueOf(System.currentTimeMillis()));
            }
            bookDao.saveBook(book);
        }catch (Exception e){
            e.printStackTrace();
        }
        //保存日志
        if (oldAllList.size() > 0)
            UpdateExtraInfoDao.create(BookUpdateInfo.getInstance(bookId, oldAllList.size()), "GetChapterInfoListByUpdateTaskV2_run()");

        return oldAllList;
    }

    @Override
    protected List<BookChapter> run() throws Exception {
        return loadUpdatedChapters();
    }

    @Override
    protected boolean isOpened() {
        return false;
    }

    private static long toTimestamp(int year, int month, int day, int hour, int minute,
                                   int seconds) {
        Calendar calendar = Calendar.getInstance();
        // Calendar months count from 0, so month 8 is passed as 7 to mean August.
        calendar.set(year, month-1, day, hour, minute, seconds);
        return calendar.getTimeInMillis();
    }
}
