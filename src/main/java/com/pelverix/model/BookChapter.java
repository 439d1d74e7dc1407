/*
 * Chapter record mapped to a database table by ORMLite annotations and to JSON by Gson, where each
 * JSON key also accepts a capitalised alternate such as "Name". Chapters sort by their order
 * number through compareTo and are matched by id through eq. The status, tmpChapterIndex, size and
 * useAdvertRequest fields carry no @DatabaseField, so none of them is a table column.
 */
package com.pelverix.model;

import com.core.sdk.ui.adapter.ListItem;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 书的某卷
 */
@DatabaseTable(tableName = "_book_chapter_new")
public class BookChapter implements ListItem, Serializable, Comparable<BookChapter> {
    private static final long serialVersionUID = 1L;
    /**
     * id
     */
    @DatabaseField(columnName = "_id", id = true)
    @SerializedName(value = "id", alternate = {"Id"})
    private String id;

    /**
     * 名称
     */
    @DatabaseField(columnName = "_name")
    @SerializedName(value = "name", alternate = {"Name"})
    private String name;

    /**
     * 字数
     */
    @DatabaseField(columnName = "_words")
    @SerializedName(value = "words", alternate = {"Words"})
    private long words;


    /**
     * 价格
     */
    @DatabaseField(columnName = "_coin")
    @SerializedName(value = "coin", alternate = {"Coin"})
    private int coin;

    /**
     * 类型
     */
    @DatabaseField(columnName = "_type")
    @SerializedName(value = "type", alternate = {"Type"})
    private int type;

    /**
     * 序号
     */
    @DatabaseField(columnName = "_order")
    @SerializedName(value = "order", alternate = {"Order"})
    private int order;

    /**
     * 内容URL
     */
    @DatabaseField(columnName = "_url")
    @SerializedName(value = "url", alternate = {"Url"})
    private String url;
    /**
     * 书关联ID
     */
    @DatabaseField(canBeNull = false, columnName = "bookId")
    private String bookId;

    /**
     * Starts at 1 and has no setter in this class.
     */
    private int status = 1;

    /**
     * Working index that starts at 0 and is not stored as a column.
     */
    private int tmpChapterIndex = 0;

    @SerializedName(value = "size", alternate = {"Size"})
    private int size;

    private boolean useAdvertRequest = false;


    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getWords() {
        return words;
    }

    public int getCoin() {
        return coin;
    }


    public int getType() {
        return type;
    }

    public int getOrder() {
        return order;
    }

    public String getUrl() {
        return url;
    }


    public String getBookId() {
        return bookId;
    }

    /**
     * The bookId column is declared non-null, so set this before the chapter is written to the
     * table.
     */
    public void setBookId(String bookId) {
        this.bookId = bookId;
    }


    /**
     * Compares by order alone, so sorting gives ascending order, and two chapters with the same
     * order compare equal even when their ids differ.
     */
    @Override
    public int compareTo(BookChapter other) {
        Integer t1 = getOrder();
        Integer t2 = other.getOrder();
        return t1.compareTo(t2);
    }


    /**
     * 判断传入chapter是否是同一个
     */
    public boolean eq(BookChapter chapter) {
        // A null argument is never the same chapter. This chapter's own id must be non-null, since
        // equals is called on it.
        if (chapter == null) return false;
        return this.getId().equals(chapter.getId());
    }


    public int getTmpChapterIndex() {
        return this.tmpChapterIndex;
    }

    public void setTmpChapterIndex(int tmpChapterIndex) {
        this.tmpChapterIndex = tmpChapterIndex;
    }

    public int getStatus() {
        return status;
    }

    public int getSize() {
        return size;
    }

    /**
     * 获取所在卷ID
     */
    @Deprecated
    public int getChapterIndex() {
        // Integer division drops the last digit of order: order 57 gives 5, and order 9 gives 0.
        return this.order / 10;
    }

    public String getTitle() {
        return this.name;
    }

    public long getDuration() {
        // Multiplies the long words by 1000, so 3 words give 3000.
        return words * 1000;
    }

    public boolean isUseAdvertRequest() {
        return useAdvertRequest;
    }

    public void setUseAdvertRequest(boolean useAdvertRequest) {
        this.useAdvertRequest = useAdvertRequest;
    }
}
