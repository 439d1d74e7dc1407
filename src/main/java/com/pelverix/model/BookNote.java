package com.pelverix.model;

import java.io.Serializable;

public class BookNote implements Serializable {

    private static final long serialVersionUID = 1L;

    private int actionType;
    private String bookAuthor;
    private String bookCoverUrl;
    private String bookFrom;
    private String bookId;
    private String bookTitle;
    private boolean canScroll;
    private int chapterIndex;
    private String chapterTitle;
    private int clickType;
    private long createTime;
    private int endIndexOfShowable;
    private int endShowableIndex;
    private long lastModifyTime;
    private long lastSyncTime;
    private int opState;
    private String originalText;
    private int pageStartIndexOfShowable;
    private int pageStartShowableIndex;
    private String remarksText;
    private String rid;
    private String selectText;
    private int startIndexOfShowable;
    private int startShowableIndex;
    private int itemType;
    private boolean showDivider;

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public String getBookAuthor() {
        return bookAuthor;
    }

    public void setBookAuthor(String bookAuthor) {
        this.bookAuthor = bookAuthor;
    }

    public void setBookCoverUrl(String bookCoverUrl) {
        this.bookCoverUrl = bookCoverUrl;
    }

    public String getBookFrom() {
        return bookFrom;
    }

    public void setBookFrom(String bookFrom) {
        this.bookFrom = bookFrom;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getBookTitle() {
        return bookTitle;
    }

    public void setBookTitle(String bookTitle) {
        this.bookTitle = bookTitle;
    }

    public boolean isCanScroll() {
        return canScroll;
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    public String getChapterTitle() {
        return chapterTitle;
    }

    public void setChapterTitle(String chapterTitle) {
        this.chapterTitle = chapterTitle;
    }

    public int getClickType() {
        return clickType;
    }

    public void setClickType(int clickType) {
        this.clickType = clickType;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getEndIndexOfShowable() {
        return endIndexOfShowable;
    }

    public void setEndIndexOfShowable(int endIndexOfShowable) {
        this.endIndexOfShowable = endIndexOfShowable;
    }

    public int getEndShowableIndex() {
        return endShowableIndex;
    }

    public void setEndShowableIndex(int endShowableIndex) {
        this.endShowableIndex = endShowableIndex;
    }

    public long getLastModifyTime() {
        return lastModifyTime;
    }

    public void setLastModifyTime(long lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public int getOpState() {
        return opState;
    }

    public void setOpState(int opState) {
        this.opState = opState;
    }

    public String getOriginalText() {
        return originalText;
    }

    public void setOriginalText(String originalText) {
        this.originalText = originalText;
    }

    public int getPageStartIndexOfShowable() {
        return pageStartIndexOfShowable;
    }

    public void setPageStartIndexOfShowable(int pageStartIndexOfShowable) {
        this.pageStartIndexOfShowable = pageStartIndexOfShowable;
    }

    public int getPageStartShowableIndex() {
        return pageStartShowableIndex;
    }

    public void setPageStartShowableIndex(int pageStartShowableIndex) {
        this.pageStartShowableIndex = pageStartShowableIndex;
    }

    public String getRemarksText() {
        return remarksText;
    }

    public void setRemarksText(String remarksText) {
        this.remarksText = remarksText;
    }

    public String getRid() {
        return rid;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public String getSelectText() {
        return selectText;
    }

    public void setSelectText(String selectText) {
        this.selectText = selectText;
    }

    public int getStartIndexOfShowable() {
        return startIndexOfShowable;
    }

    public void setStartIndexOfShowable(int startIndexOfShowable) {
        this.startIndexOfShowable = startIndexOfShowable;
    }

    public int getStartShowableIndex() {
        return startShowableIndex;
    }

    public void setStartShowableIndex(int startShowableIndex) {
        this.startShowableIndex = startShowableIndex;
    }

    public int getItemType() {
        return itemType;
    }

    public boolean isShowDivider() {
        return showDivider;
    }
}
