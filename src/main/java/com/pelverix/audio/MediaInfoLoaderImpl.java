/*
 * Supplies one book's chapters to audio playback. getChapters fetches the list once, numbers each
 * chapter by position, and loads auto-purchased ids into pendingIds and the shared bought-id map.
 * loadChapter indexes that list, so getChapters must run first. It writes the chapter into the
 * metadata bundle and throws AutoBuyException when checkPayStatus, built on needsPayment, is not
 * STATUS_OK. The read record comes from ReadRecordDao at construction and is read and saved under
 * one lock.
 */
package com.pelverix.audio;

import app.exception.AutoBuyException;

import android.os.Bundle;

import commonutil.FileUtil2;
import commonutil.JsonUtil;

import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.activity.R2aActivity;
import com.pelverix.core.ReadRecord;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.model.Book;
import com.pelverix.model.BookChapter;
import com.pelverix.task.online.BuyedBookIdsBackgroundTask;
import com.pelverix.task.online.DownloadOnlineFreeBookTask;
import com.pelverix.util.PathUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 音频信息加载器
 *
 */
public class MediaInfoLoaderImpl implements MediaInfoLoader {
    private final String TAG = "MediaInfoLoaderImpl";
    private final Book book;
    /**
     * Chapter ids counted as bought, filled from the auto-purchase load in getChapters and by
     * markPending; only the keys are read.
     */
    private final HashMap<String,String> pendingIds = new HashMap<String, String>();
    private volatile ReadRecordDao readRecordDao;
    private final List<BookChapter> chapters = new ArrayList<BookChapter>();
    private volatile ReadRecord readRecord;

    public MediaInfoLoaderImpl(Book book) {
        this.book=book;
        this.readRecordDao = ReadRecordDao.getReadRecordDao();
        try{
            this.readRecord =  this.readRecordDao.getReadRecord(book.getBookID());
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // Whether the DAO throws or returns null, a fresh record takes its place, so
            // readRecord is never null after construction.
            if (this.readRecord == null) {
                this.readRecord = ReadRecord.newRecord(book.getBookID());
            }
            chapters.clear();
        }
    }

    @Override
    public void attachLoader(MediaInfoLoader mediaInfoLoader) {
        updateFrom(mediaInfoLoader);
    }

    @Override
    public BookChapter loadChapter(Bundle mediaMetaData, int num) throws Exception {
        // An index outside the loaded list throws IndexOutOfBoundsException before the bundle is
        // touched.
        BookChapter chapter=  chapters.get(num);
        if(mediaMetaData!=null) {
            mediaMetaData.putInt("chapter_index", num);
            mediaMetaData.putString("chapter_id", chapter.getId());
            mediaMetaData.putString("chapter_info", JsonUtil.getGson().toJson(chapter));
        }
        // The bundle is filled before this check, so it already holds index, id and JSON when
        // AutoBuyException is thrown.
        int status=checkPayStatus(chapter);
        if(status!= DownloadOnlineFreeBookTask.STATUS_OK){
            throw  new AutoBuyException(status,chapter,num);
        }
        return chapter;
    }

    @Override
    public void onChapterLoaded(BookChapter chapter) {

    }

    @Override
    public void onLoadError(Exception e, Bundle mediaMetaData) {

    }

    @Override
    public ReadRecord getReadRecord() {
        // TAG is a string literal, so every instance locks the same interned object.
        synchronized (TAG) {
            return readRecord;
        }
    }

    @Override
    public void saveReadRecord() {
        synchronized (TAG) {
            try {
                readRecordDao.saveReadRecord(readRecord);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean needsPayment(BookChapter chapter) {
        // The chapter needs payment only when its coin price is positive, no downloaded chapter
        // file exists, and its id is neither bought nor pending.
        if(chapter.getCoin()<=0){
            return false;
        }
        if(FileUtil2.fileExist(PathUtil.getOnlineDatPath(book.getBookID(), chapter.getId()))){
            return false;
        }
        boolean isBuyed= BookReadingActivityNew.isBought(chapter.getId());
        if(!isBuyed){
            isBuyed=pendingIds.containsKey(chapter.getId());
        }
        return !isBuyed;
    }

    @Override
    public int checkPayStatus(BookChapter chapter) {
        if(!needsPayment(chapter)){
            return DownloadOnlineFreeBookTask.STATUS_OK;
        }
        int payNum= R2aActivity.calcChapterPayInfo(chapter,chapter.getCoin(),book).getPayNum();
        // A pay count of zero or less means nothing to buy, so the chapter passes.
        if(payNum>0) {
            return DownloadOnlineFreeBookTask.canAutoDownload(chapter, book, payNum);
        }
        return DownloadOnlineFreeBookTask.STATUS_OK;
    }

    @Override
    public synchronized List<BookChapter> getChapters() {
        // Synchronized on this, a different lock from TAG; a non-empty list is returned as is,
        // without fetching again.
        if (chapters.size() > 0) {
            return chapters;
        }
        List<BookChapter> totalList = null;
        try {
            totalList = DownloadOnlineFreeBookTask.getAndSaveChapterInfoList(book.getBookID());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A fetch exception is printed and then reported as this RuntimeException; chapters stays
        // empty, so the next call fetches again.
        if (totalList == null || totalList.size() <= 0) {
            throw new RuntimeException("totalList(),章节列表加载失败");
        }
        for (int tmpChapterIndex = 0, tc = totalList.size(); tmpChapterIndex < tc; tmpChapterIndex++) {
            BookChapter chapter = totalList.get(tmpChapterIndex);
            // The index equals the list position, so the third chapter gets 2, matching num in
            // loadChapter.
            chapter.setTmpChapterIndex(tmpChapterIndex);
            chapters.add(chapter);
        }//加载自动订阅章节id
        try {
            // Cleared only when the chapter list is first built; if that load fails, pendingIds
            // stays empty and the chapters are still returned.
            pendingIds.clear();
            HashMap<String, String> map = BuyedBookIdsBackgroundTask.create(book.getBookID(), loading.LoadMode.load_by_auto).loadBuyedBookIds();
            if (map != null && map.size() > 0) {
                pendingIds.putAll(map);
                BookReadingActivityNew.getBuyedBookIds().putAll(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return chapters;
    }

    @Override
    public Book getBook() {
        return book;
    }

    @Override
    public void markPending(String id) {
        pendingIds.put(id,"_");
    }

    @Override
    public int getPendingCount() {
        return pendingIds.size();
    }

    /**
     * Hook for a subclass that keeps state of its own when another loader takes its place.
     */
    public void updateFrom(MediaInfoLoader loader) {
    }

    /**
     * Hook for a subclass that follows the chapter being played.
     */
    public void onChapterChanged(BookChapter chapter) {
    }
}
