/*
 * Maps one row of an ORMLite table; every field except the generated key is a plain column, and
 * only getters are exposed, so values arrive when ORMLite reads the row.
 */
package com.pelverix.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 购买记录: one purchase, a book's chapter range bought for a number of gold coins.
 */
@DatabaseTable(tableName = "_buy_record")
public class BuyRecordItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * ORMLite assigns this key when the row is inserted, so a new instance leaves it at 0 until
     * then.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String bookTitle;
    @DatabaseField
    private long createTime;
    @DatabaseField
    private int goldNum;
    @DatabaseField
    private String startChapterText;
    @DatabaseField
    private String endChapterText;

    public String getBookTitle() {
        return bookTitle;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getEndChapterText() {
        return endChapterText;
    }

    public int getGoldNum() {
        return goldNum;
    }

    public String getStartChapterText() {
        return startChapterText;
    }
}
