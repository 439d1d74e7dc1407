/*
 * ORMLite entity for table "_bk_feed", one row per bookId, recording a book's feed state: pool
 * flag, status, chapter count, start chapter, latest successful chapter, and local and server
 * times. It is also a ListItem for list adapters. The book field is not stored and must be
 * attached with setBook after loading. createDefaultBF gives the starting values for a book that
 * has no row yet.
 */
package com.pelverix.model;

import com.core.sdk.ui.adapter.ListItem;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "_bk_feed")
public class BookFeed implements ListItem {

    /**
     * Codes stored in feedPool; createDefaultBF uses POOL_IN.
     */
    public static int POOL_IN = 1;
    public static int POOL_OUT = 0;

    /**
     * Codes stored in feedStatus, matching the 0 and 1 meanings in its column comment.
     */
    public static int STAUTS_UNFATTENED = 0;
    public static int STAUTS_FATTENED = 1;

    /**
     * 书籍ID
     */
    @DatabaseField(columnName = "bookId", id = true)
    private String bookId;

    /**
     * 包书池  0:未包书  1：已包书
     */
    @DatabaseField(columnName = "feedPool")
    private int feedPool;

    /**
     * 0：未包书  1：已包书
     */
    @DatabaseField(columnName = "feedStatus")
    private int feedStatus;

    /**
     * 当前包章节数
     */
    @DatabaseField(columnName = "feedChapters")
    private int feedChapters;

    /**
     * 当前包起始章节数
     */
    @DatabaseField(columnName = "feedChapterStart")
    private int feedChapterStart;


    /**
     * 最新成功包书章节
     */
    @DatabaseField(columnName = "maxChapters")
    private int maxChapters;


    /**
     * 包书本地时间
     */
    @DatabaseField(columnName = "fatenedLocalTime")
    private long fatenedLocalTime;


    /**
     * 包书服务端时间
     */
    @DatabaseField(columnName = "fatenedTime")
    private long fatenedTime;


    Book book;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }


    public int getFeedPool() {
        return feedPool;
    }


    public void setFeedPool(int feedPool) {
        this.feedPool = feedPool;
    }


    public int getFeedStatus() {
        return feedStatus;
    }


    public void setFeedStatus(int feedStatus) {
        this.feedStatus = feedStatus;
    }


    public int getFeedChapters() {
        return feedChapters;
    }


    public void setFeedChapters(int feedChapters) {
        this.feedChapters = feedChapters;
    }


    public int getFeedChapterStart() {
        return feedChapterStart;
    }


    public void setFeedChapterStart(int feedChapterStart) {
        this.feedChapterStart = feedChapterStart;
    }


    public int getMaxChapters() {
        return maxChapters;
    }


    public void setMaxChapters(int maxChapters) {
        this.maxChapters = maxChapters;
    }


    public Book getBook() {
        return book;
    }


    public void setBook(Book book) {
        this.book = book;
    }

    public void setFatenedTime(long fatenedTime) {
        this.fatenedTime = fatenedTime;
    }

    public long getFatenedLocalTime() {
        return fatenedLocalTime;
    }

    public void setFatenedLocalTime(long fatenedLocalTime) {
        this.fatenedLocalTime = fatenedLocalTime;
    }

    /**
     * 创建默认的包书信息
     */
    public static BookFeed createDefaultBF() {
        // bookId is left null and is the table id, so callers set it before saving.
        BookFeed feed = new BookFeed();
        feed.setFeedPool(POOL_IN);
        feed.setFeedStatus(STAUTS_UNFATTENED);
        // A new feed starts with 20 chapters, in the pool and not yet fattened; the start, max and
        // time fields stay 0.
        feed.setFeedChapters(20);
        return feed;
    }
}
