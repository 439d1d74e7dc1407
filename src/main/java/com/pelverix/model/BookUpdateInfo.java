/*
 * ORMLite row in table _update_extra_info, keyed by bookId, that stores a chapter count and an
 * update time for each book. Its setters return this, so calls can be chained.
 */
package com.pelverix.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 书籍更新额外信息
 */
@DatabaseTable(tableName = "_update_extra_info")
public class BookUpdateInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * 书籍id
     */
    @DatabaseField(columnName = "bookId", id = true)
    private String bookId;
    /**
     * 章节数量
     */
    @DatabaseField(columnName = "chapterCount")
    private int chapterCount;

    @DatabaseField(columnName = "updateTime")
    private long updateTime;

    /**
     * Sets only the id and the chapter count, and updateTime stays 0 until it is chained on, as in
     * getInstance(id, 120).setUpdateTime(t).
     */
    public static BookUpdateInfo getInstance(String bookId, int chapterCount) {
        BookUpdateInfo extraInfo = new BookUpdateInfo();
        extraInfo.setBookId(bookId);
        extraInfo.setChapterCount(chapterCount);
        return extraInfo;
    }

    public String getBookId() {
        return bookId;
    }

    /**
     * Because bookId is the primary key, changing it makes ORMLite treat the object as a different
     * row.
     */
    public BookUpdateInfo setBookId(String bookId) {
        this.bookId = bookId;
        return this;
    }

    public int getChapterCount() {
        return chapterCount;
    }

    public BookUpdateInfo setChapterCount(int chapterCount) {
        this.chapterCount = chapterCount;
        return this;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public BookUpdateInfo setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
        return this;
    }
}
