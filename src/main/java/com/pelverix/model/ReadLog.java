package com.pelverix.model;

import java.io.Serializable;

public class ReadLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private String bookId;
    private int readTime;
    private String time;
    private int tmpTotalTime;

    /**
     * readTime seconds read in the book, ending at time ("yyyy-MM-dd HH:mm:ss").
     */
    public ReadLog(String bookId, int readTime, String time) {
        this.bookId = bookId;
        this.readTime = readTime;
        this.time = time;
    }

    /** tmpTotalTime: the seconds read since the reader opened, this log's included. */
    public ReadLog(String bookId, int readTime, String time, int tmpTotalTime) {
        this(bookId, readTime, time);
        this.tmpTotalTime = tmpTotalTime;
    }

    public int getReadTime() {
        return readTime;
    }

    public int getTmpTotalTime() {
        return tmpTotalTime;
    }

    /** The log as /add_read_time's items carry it (the list's text): a JSON object. */
    @Override
    public String toString() {
        return commonutil.JsonUtil.getGson().toJson(this);
    }
}
