/*
 * Deferred action that saves a reading position for a book and then opens the reading screen at a
 * chapter. run saves a new read record carrying the chapter index, then starts the reading
 * activity only if setCtx was called first with a non-null Context.
 */
package com.pelverix.model;

import android.content.Context;
import android.content.Intent;

import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.core.ReadRecord;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.util.AppPreferences;

import java.io.Serializable;

public class ChapterOpenTask implements Serializable{

    private static final long serialVersionUID = 1L;

    /**
     * Set apart from the constructor, and when it stays null, run saves the record but opens
     * nothing.
     */
    private Context ctx;

    private final String bookId;
    private final int chapterIndex;
    private final String chapterId;

    public ChapterOpenTask(String bookId,int chapterIndex,String chapterId){
        this.bookId=bookId;
        this.chapterIndex=chapterIndex;
        this.chapterId=chapterId;
    }

    public void setCtx(Context ctx) {
        this.ctx = ctx;
    }

    public void run(){
        // A negative index skips saving, but the activity is still started with that index.
        if(chapterIndex>=0){
            try{
                ReadRecord readRecord=ReadRecord.newRecord(bookId);
                readRecord.setChapterIndex(chapterIndex);
                ReadRecordDao.getReadRecordDao().saveReadRecord(readRecord);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if(ctx!=null){
            Intent intent= BookReadingActivityNew.createIntentByBookId(ctx, bookId, true, chapterId, chapterIndex);
            ctx.startActivity(intent);
        }
    }

    /**
     * Reads a marker from app preferences and needs no task instance.
     */
    public static boolean isOpened(String bookId){
        return AppPreferences.isBookIdMarked(bookId);
    }

}
