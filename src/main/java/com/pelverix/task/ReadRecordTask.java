/*
 * Works out where to resume reading a book and loads its chapter list. loadChapters uses the
 * passed-in record, else the stored one, else a new one, and resets it when the book itself is
 * missing from the database. A ChapterLoader then loads chapters from that record; on success the
 * record is stamped with the current time and saved. Callers read the loader and a wrapped chapter
 * list through the getters.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import app.reader.ChapterLoader;
import com.pelverix.base.BaseRoboAsyncTask;
import commonutil.DateUtil2;
import commonutil.StringUtil;
import com.pelverix.core.BookChapter;
import com.pelverix.core.ReadRecord;
import com.pelverix.db.BookDao;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.model.Book;
import com.pelverix.util.AppPreferences;

import java.util.ArrayList;

public class ReadRecordTask extends BaseRoboAsyncTask {

  @Inject
  ReadRecordDao readRecordDao;
  @Inject
  BookDao bookDao;

  private Book book;
  private ChapterLoader chapterLoader;
  private ReadRecord readRecord;

  /**
   * Chapter id the loader starts from; setChapterName only has an effect when called before run.
   */
  private String chapterName = null;

  ArrayList<BookChapter> results = null;

  @Override
  protected Object run() throws Exception {
    return loadChapters();
  }

  public void setChapterName(String chapterName) {
    this.chapterName = chapterName;
  }

  public ReadRecordTask(Context context, Book book, ReadRecord readRecord) {
    super(context);
    this.book = book;
    this.readRecord = readRecord;
  }

  protected ChapterLoader loadChapters() throws Exception {
    String bookId = book.getBookID();
    if (readRecord == null)
      readRecord = readRecordDao.getReadRecord(bookId);
    if (readRecord == null) {
      readRecord = ReadRecord.newRecord(bookId);
    }
    // A negative chapter index is reset to the first chapter.
    if (readRecord.getChapterIndex() < 0) {
      readRecord.setChapterIndex(0);
    }
    // This local database copy shadows the field; the loader below is built from the passed-in
    // book.
    Book book = bookDao.getBook(bookId);
    // 书籍信息丢失时的处理
    if (book == null) {
      try {
        readRecordDao.deleteReadRecord(bookId);
      } catch (Exception e) {
        e.printStackTrace();
      }
      readRecord = new ReadRecord();
      readRecord.setBookId(bookId);
      readRecord.setChapterIndex(0);
      readRecord.setPageIndex(0);
    }
    if (book != null) {
      String primaryCategory = book.getPrimaryCategory();
      // Primary category 1 makes this the last-read book and copies the flag onto the passed-in
      // book.
      if (StringUtil.isNotEmpty(primaryCategory) && "1".equals(primaryCategory.trim())) {
        AppPreferences.setLastReadBookId(bookId);
        this.book.setPrimaryCategory("1");
      }
    }
    chapterLoader = new ChapterLoader(readRecord, this.book, readRecordDao);
    chapterLoader.setStartChapterId(chapterName);
    try {
      chapterLoader.load();
      readRecord.setBookId(bookId);
      readRecord.setLastReadDate(DateUtil2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
      readRecordDao.saveReadRecord(readRecord);
    } finally {
      // Runs even when load throws, so getResults holds whatever chapters the loader has at that
      // point.
      results = new ArrayList<BookChapter>();
      for (com.pelverix.model.BookChapter b : chapterLoader.getChapters()) {
        BookChapter bookChapter = new BookChapter();
        bookChapter.setBookId(this.book.getBookID());
        bookChapter.setBook(b);
        results.add(bookChapter);
      }
    }
    return chapterLoader;
  }

  public ChapterLoader getChapterLoader() {
    return chapterLoader;
  }

  public ArrayList<BookChapter> getResults() {
    return results;
  }
}
