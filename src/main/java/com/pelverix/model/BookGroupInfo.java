/*
 * Bookmark row mapped by ORMLite. The ten annotated fields become columns keyed by uuid, while
 * itemType and showDivider only serve list display and are never stored.
 */
package com.pelverix.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 书签: a bookmark, persisted through ORMLite in _bookmark, one row per uuid.
 */
@DatabaseTable(tableName = "_bookmark")
public class BookGroupInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * uuid is the primary key and has no setter, so it comes only from a constructor or from
     * ORMLite filling fields on load; a row built with the no-arg constructor keeps a null id
     * until loaded.
     */
    @DatabaseField(id = true)
    private String uuid;
    @DatabaseField
    private String bookId;
    @DatabaseField
    private int chapterIndex;
    /**
     * scale is a float column stored exactly as given; no range is enforced here.
     */
    @DatabaseField
    private float scale;
    @DatabaseField
    private String title;
    /**
     * showableIndex and indexOfShowable form the same kind of index pair that BookNote keeps for
     * its start and end positions, both within chapterIndex.
     */
    @DatabaseField
    private int showableIndex;
    @DatabaseField
    private int indexOfShowable;
    @DatabaseField
    private String descStr;
    /**
     * opState and lastModifyTime are stored as plain numbers, and nothing here checks or compares
     * them.
     */
    @DatabaseField
    private int opState;
    @DatabaseField
    private long lastModifyTime;

    /**
     * These two fields have no DatabaseField, so a loaded row gets itemType 0 and showDivider
     * true; the true comes from the initializer, which also runs for the no-arg constructor.
     */
    private int itemType;
    private boolean showDivider = true;

    /**
     * No-arg constructor for ORMLite, which creates rows through it and then sets the columns by
     * reflection.
     */
    public BookGroupInfo() {
    }

    public BookGroupInfo(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Sets all ten stored columns; itemType and showDivider keep their defaults of 0 and true.
     */
    public BookGroupInfo(String uuid, String bookId, int chapterIndex, float scale, String title, int showableIndex,
                         int indexOfShowable, String descStr, int opState, long lastModifyTime) {
        this.uuid = uuid;
        this.bookId = bookId;
        this.chapterIndex = chapterIndex;
        this.scale = scale;
        this.title = title;
        this.showableIndex = showableIndex;
        this.indexOfShowable = indexOfShowable;
        this.descStr = descStr;
        this.opState = opState;
        this.lastModifyTime = lastModifyTime;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    public String getDescStr() {
        return descStr;
    }

    public void setDescStr(String descStr) {
        this.descStr = descStr;
    }

    public int getIndexOfShowable() {
        return indexOfShowable;
    }

    public void setIndexOfShowable(int indexOfShowable) {
        this.indexOfShowable = indexOfShowable;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public long getLastModifyTime() {
        return lastModifyTime;
    }

    public void setLastModifyTime(long lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }

    public int getOpState() {
        return opState;
    }

    public void setOpState(int opState) {
        this.opState = opState;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public boolean isShowDivider() {
        return showDivider;
    }

    public void setShowDivider(boolean showDivider) {
        this.showDivider = showDivider;
    }

    public int getShowableIndex() {
        return showableIndex;
    }

    public void setShowableIndex(int showableIndex) {
        this.showableIndex = showableIndex;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUuid() {
        return uuid;
    }
}
