package com.pelverix.model;

import java.io.Serializable;

public class PTextRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private int itemType;
    private boolean showDivider;
    private String actionType;
    private String bookAuthor;
    private String bookCoverUrl;
    private String bookFrom;
    private String bookId;
    private String bookTitle;
    private String chapterIndex;
    private String chapterTitle;
    private String clickType;
    private String createTime;
    private String endIndexOfShowable;
    private String endShowableIndex;
    private String extraInfo;
    private String lastModifyTime;
    private String lastSyncTime;
    private String opState;
    private String originalText;
    private String pageStartIndexOfShowable;
    private String pageStartShowableIndex;
    private String remarksText;
    private String rid;
    private String selectText;
    private String startIndexOfShowable;
    private String startShowableIndex;

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public void setShowDivider(boolean showDivider) {
        this.showDivider = showDivider;
    }

    public String getActionType() {
        return actionType;
    }

    public String getBookAuthor() {
        return bookAuthor;
    }

    public String getBookCoverUrl() {
        return bookCoverUrl;
    }

    public String getBookFrom() {
        return bookFrom;
    }

    public String getBookId() {
        return bookId;
    }

    public String getBookTitle() {
        return bookTitle;
    }

    public String getChapterIndex() {
        return chapterIndex;
    }

    public String getChapterTitle() {
        return chapterTitle;
    }

    public String getClickType() {
        return clickType;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getEndIndexOfShowable() {
        return endIndexOfShowable;
    }

    public String getEndShowableIndex() {
        return endShowableIndex;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public String getLastModifyTime() {
        return lastModifyTime;
    }

    public String getLastSyncTime() {
        return lastSyncTime;
    }

    public String getOpState() {
        return opState;
    }

    public String getOriginalText() {
        return originalText;
    }

    public String getPageStartIndexOfShowable() {
        return pageStartIndexOfShowable;
    }

    public String getPageStartShowableIndex() {
        return pageStartShowableIndex;
    }

    public String getRemarksText() {
        return remarksText;
    }

    public String getRid() {
        return rid;
    }

    public String getSelectText() {
        return selectText;
    }

    public String getStartIndexOfShowable() {
        return startIndexOfShowable;
    }

    public String getStartShowableIndex() {
        return startShowableIndex;
    }
}
