/*
 * ORMLite row in table _UpdateProgressParam that records where a reader stopped in a book:
 * chapter, position inside it, overall percent and last read date. It also carries book display
 * data and the owning user's id. sid is the primary key and is set only through setSid.
 */
package com.pelverix.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "_UpdateProgressParam")
public class ReadProgress {

    /**
     * book_id is an ordinary column and not the key, so several rows can share one book id if
     * their sid values differ.
     */
    @DatabaseField(columnName = "book_id")
    private String bookid;
    @DatabaseField(columnName = "chapter")
    private int chapter;
    /**
     * Both progress values are stored as floats with no range check in this class.
     */
    @DatabaseField(columnName = "perInChapter")
    private float perInChapter;
    @DatabaseField(columnName = "totalPercent")
    private float totalPercent;
    /**
     * The date is kept as text and never parsed here.
     */
    @DatabaseField(columnName = "lastReadDate")
    private String lastReadDate;

    public String getBookid() {
        return bookid;
    }

    public void setBookid(String bookid) {
        this.bookid = bookid;
    }

    public int getChapter() {
        return chapter;
    }

    public float getPerInChapter() {
        return perInChapter;
    }

    public float getTotalPercent() {
        return totalPercent;
    }

    public String getLastReadDate() {
        return lastReadDate;
    }

    @DatabaseField(columnName = "user_id")
    private String userId;

    /**
     * The book detail fields are public as well as having setters, so callers can write them
     * either way.
     */
    @DatabaseField(columnName = "bookTitle")
    public String bookTitle;
    @DatabaseField(columnName = "bookAuthor")
    public String bookAuthor;
    @DatabaseField(columnName = "bookCoverURL")
    public String bookCoverURL;
    @DatabaseField(columnName = "bookSize")
    public long bookSize;
    @DatabaseField(columnName = "bookScore")
    public int bookScore;
    @DatabaseField(columnName = "ebookURL")
    public String ebookURL;
    /**
     * ORMLite uses this key for update-by-id and delete-by-id, so it must be set before those
     * calls can find the row.
     */
    @DatabaseField(columnName = "sid", id = true)
    private String sid;

    /**
     * ORMLite needs a no-argument constructor to build objects from query results.
     */
    public ReadProgress() {
    }

    /**
     * Fills only the progress columns; sid, userId and the book details stay null or 0 until their
     * setters run.
     */
    public ReadProgress(String bookid, int chapter, float perInChapter, float totalPercent, String lastReadDate) {
        this.bookid = bookid;
        this.chapter = chapter;
        this.perInChapter = perInChapter;
        this.totalPercent = totalPercent;
        this.lastReadDate = lastReadDate;
    }

    public void setBookTitle(String bookTitle) {
        this.bookTitle = bookTitle;
    }

    public void setBookAuthor(String bookAuthor) {
        this.bookAuthor = bookAuthor;
    }

    public void setBookCoverURL(String bookCoverURL) {
        this.bookCoverURL = bookCoverURL;
    }

    public void setBookSize(long bookSize) {
        this.bookSize = bookSize;
    }

    public void setBookScore(int bookScore) {
        this.bookScore = bookScore;
    }

    public void setEbookURL(String ebookURL) {
        this.ebookURL = ebookURL;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }


}
