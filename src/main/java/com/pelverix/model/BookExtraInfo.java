package com.pelverix.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 书籍附加信息: how many chapters of a book are free, one row per book id.
 */
@DatabaseTable(tableName = "_bk_extra_info")
public class BookExtraInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(id = true)
    private String bookId;
    @DatabaseField
    private int freeCount;

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public int getFreeCount() {
        return freeCount;
    }

    public void setFreeCount(int freeCount) {
        this.freeCount = freeCount;
    }
}
