/*
 * Serializable note record that ties a remark and original text to a book, chapter and raw
 * position, with create and update dates. Most fields have both a getter and a setter. chapterID,
 * fileName and persent have setters only, so this class never reads them back. All dates are kept
 * as strings and never parsed here.
 */
package com.pelverix.model;

import java.io.Serializable;

public class RawNote implements Serializable {

    private static final long serialVersionUID = 1L;

    private String chapterID;
    /**
     * chapterIndex is the only int field and is 0 when never set.
     */
    private int chapterIndex;
    private String fileName;
    /**
     * A float under the name persent. No range is checked, and with no getter this class never
     * reads the value.
     */
    private float persent;
    /**
     * Kept as an opaque string; nothing here parses or validates it.
     */
    private String rawPosition;
    private String remark;
    private String bookID;
    private String bookName;
    private String chapterName;
    /**
     * createDate and lastupdateDate are plain strings; no format is enforced and they are never
     * compared.
     */
    private String createDate;
    private String lastupdateDate;
    private String origText;
    private String rawID;
    private String rawType;

    public void setChapterID(String chapterID) {
        this.chapterID = chapterID;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setPersent(float persent) {
        this.persent = persent;
    }

    public String getRawPosition() {
        return rawPosition;
    }

    public void setRawPosition(String rawPosition) {
        this.rawPosition = rawPosition;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getBookID() {
        return bookID;
    }

    public String getBookName() {
        return bookName;
    }

    public String getChapterName() {
        return chapterName;
    }

    public String getCreateDate() {
        return createDate;
    }

    public String getLastupdateDate() {
        return lastupdateDate;
    }

    public String getOrigText() {
        return origText;
    }

    public String getRawID() {
        return rawID;
    }

    public String getRawType() {
        return rawType;
    }


    public void setBookID(String bookID) {
        this.bookID = bookID;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public void setOrigText(String origText) {
        this.origText = origText;
    }

    public void setRawID(String rawID) {
        this.rawID = rawID;
    }

    public void setRawType(String rawType) {
        this.rawType = rawType;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public void setLastupdateDate(String lastupdateDate) {
        this.lastupdateDate = lastupdateDate;
    }
}
