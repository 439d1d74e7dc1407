package com.pelverix.model;

import commonutil.DateUtil2;

import java.io.Serializable;

/**
 * 书籍更新信息 as the update-flag request answers it, with the times as "yyyy-MM-dd HH:mm:ss".
 */
public class BookInfoV2 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String bookId;
    private int lastChapterCount;
    private String chapterUpdateDate;
    private String lastUpdateDate;

    /**
     * 转换为旧Model; a time that is missing or does not parse throws.
     */
    public BookInfo2 toOldModel() {
        return new BookInfo2(bookId, DateUtil2.getMillonsByDateStr(chapterUpdateDate, "yyyy-MM-dd HH:mm:ss"),
                lastChapterCount, DateUtil2.getMillonsByDateStr(lastUpdateDate, "yyyy-MM-dd HH:mm:ss"));
    }
}
