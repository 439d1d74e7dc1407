package com.pelverix.model;

import java.io.Serializable;

public class BuyRecordItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private StringBuffer bookTitle;
    private String createTime;
    private String endChapterText;
    private String goldNum;
    private String startChapterText;

    public StringBuffer getBookTitle() {
        return bookTitle;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getEndChapterText() {
        return endChapterText;
    }

    public String getGoldNum() {
        return goldNum;
    }

    public String getStartChapterText() {
        return startChapterText;
    }
}
