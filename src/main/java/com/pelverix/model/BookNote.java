/*
 * Note or reading-position row mapped by ORMLite. The annotated fields become columns keyed by
 * rid, while clickType, canScroll, itemType and showDivider only serve display and are not stored.
 * A position has three parts, each an index pair of showable and offset within it: the selection
 * start, the selection end and the start of the page, all inside chapterIndex. Three constructors
 * build a bare position, a list summary or the full record; clone copies a note, isEq compares
 * selections and toStr prints one for logs.
 */
package com.pelverix.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 笔记与阅读位置: a note, bookmark or selection in a book, persisted through ORMLite in
 * _PageInfoPositionRecord, one row per rid.
 */
@DatabaseTable(tableName = "_PageInfoPositionRecord")
public class BookNote implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * rid is the id column. Unlike BookGroupInfo's uuid it has a setter, so a note can be pointed
     * at a different row.
     */
    @DatabaseField(id = true)
    private String rid;
    @DatabaseField
    private String bookId;
    @DatabaseField
    private int chapterIndex;
    /**
     * Each end of the selection is a pair: which showable (startShowableIndex) and the offset
     * inside it (startIndexOfShowable). isEq and toStr read exactly these four fields.
     */
    @DatabaseField
    private int startShowableIndex;
    @DatabaseField
    private int startIndexOfShowable;
    @DatabaseField
    private int endShowableIndex;
    @DatabaseField
    private int endIndexOfShowable;
    @DatabaseField
    private int actionType;
    /**
     * This pair marks where the page holding the note begins; isEq and toStr both ignore it.
     */
    @DatabaseField
    private int pageStartShowableIndex;
    @DatabaseField
    private int pageStartIndexOfShowable;
    @DatabaseField
    private String chapterTitle;
    @DatabaseField
    private String originalText;
    @DatabaseField
    private String remarksText;
    @DatabaseField
    private long createTime;
    @DatabaseField
    private String selectText;
    @DatabaseField
    private String bookTitle;
    @DatabaseField
    private String bookAuthor;
    @DatabaseField
    private String bookCoverUrl;
    @DatabaseField
    private String bookFrom;
    @DatabaseField
    private String extraInfo;
    /**
     * opState, lastModifyTime and lastSyncTime are stored as plain numbers; nothing in this class
     * compares or updates them.
     */
    @DatabaseField
    private int opState;
    @DatabaseField
    private long lastModifyTime;
    @DatabaseField
    private long lastSyncTime;

    /**
     * These four fields have no column, so after a load they are 0, false and 0, and showDivider
     * is true from its initializer.
     */
    private int clickType;
    private boolean canScroll;
    private int itemType;
    private boolean showDivider = true;

    /**
     * No-arg constructor for ORMLite, which creates rows through it and sets the columns by
     * reflection.
     */
    public BookNote() {
    }

    /**
     * A position on a page: selection start and end, the chapter and the page's start.
     */
    public BookNote(int startShowableIndex, int startIndexOfShowable, int endShowableIndex, int endIndexOfShowable,
                    int chapterIndex, int pageStartShowableIndex, int pageStartIndexOfShowable) {
        // Only position fields are set here; rid, bookId, the texts and the times stay null or 0
        // until set.
        this.startShowableIndex = startShowableIndex;
        this.startIndexOfShowable = startIndexOfShowable;
        this.endShowableIndex = endShowableIndex;
        this.endIndexOfShowable = endIndexOfShowable;
        this.chapterIndex = chapterIndex;
        this.pageStartShowableIndex = pageStartShowableIndex;
        this.pageStartIndexOfShowable = pageStartIndexOfShowable;
    }

    /**
     * List-summary constructor: it sets ids, book details, texts, action type, time and canScroll
     * but no position. chapterIndex and all index pairs stay 0, so isEq treats any two such notes
     * as the same selection.
     */
    public BookNote(String rid, String bookId, String bookTitle, String bookAuthor, boolean canScroll,
                    String remarksText, String originalText, int actionType, long createTime, String bookFrom) {
        this.rid = rid;
        this.bookId = bookId;
        this.bookTitle = bookTitle;
        this.bookAuthor = bookAuthor;
        this.canScroll = canScroll;
        this.remarksText = remarksText;
        this.originalText = originalText;
        this.actionType = actionType;
        this.createTime = createTime;
        this.bookFrom = bookFrom;
    }

    /**
     * Full constructor: canScroll, itemType and showDivider are not parameters and keep false, 0
     * and true.
     */
    public BookNote(String rid, String bookId, int chapterIndex, int startShowableIndex, int startIndexOfShowable,
                    int endShowableIndex, int endIndexOfShowable, int actionType, int pageStartShowableIndex,
                    int pageStartIndexOfShowable, String chapterTitle, String originalText, String remarksText,
                    long createTime, String selectText, String bookTitle, String bookAuthor, String bookCoverUrl,
                    String bookFrom, String extraInfo, int opState, long lastModifyTime, long lastSyncTime,
                    int clickType) {
        // The position constructor takes chapterIndex after the four selection indexes, not first
        // as this signature does; the arguments are passed in its order, and a swap of these ints
        // would still compile.
        this(startShowableIndex, startIndexOfShowable, endShowableIndex, endIndexOfShowable, chapterIndex,
                pageStartShowableIndex, pageStartIndexOfShowable);
        this.rid = rid;
        this.bookId = bookId;
        this.actionType = actionType;
        this.chapterTitle = chapterTitle;
        this.originalText = originalText;
        this.remarksText = remarksText;
        this.createTime = createTime;
        this.selectText = selectText;
        this.bookTitle = bookTitle;
        this.bookAuthor = bookAuthor;
        this.bookCoverUrl = bookCoverUrl;
        this.bookFrom = bookFrom;
        this.extraInfo = extraInfo;
        this.opState = opState;
        this.lastModifyTime = lastModifyTime;
        this.lastSyncTime = lastSyncTime;
        this.clickType = clickType;
    }

    @Override
    public BookNote clone() {
        try {
            // Object.clone copies every field, and all fields are primitives or Strings, so the
            // copy shares no mutable state; display fields such as clickType are copied too.
            return (BookNote) super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so this catch cannot run; the AssertionError only
            // satisfies the checked exception.
            throw new AssertionError(e);
        }
    }

    /**
     * Same selection: equal start and end positions.
     */
    public boolean isEq(BookNote other) {
        // A null other gives false. Only the four selection indexes are compared, not
        // chapterIndex, bookId or rid: a selection from 12:0 to 14:5 in chapter 3 equals one with
        // the same offsets in chapter 7.
        return other != null && startShowableIndex == other.startShowableIndex
                && startIndexOfShowable == other.startIndexOfShowable
                && endShowableIndex == other.endShowableIndex
                && endIndexOfShowable == other.endIndexOfShowable;
    }

    /**
     * The position for the log, e.g. "chapter=3,start=12:0,end=14:5".
     */
    public String toStr() {
        // The book id and the page-start pair are left out; concatenating ints and strings cannot
        // fail, so this is usable on any note, even an empty one.
        return "chapter=" + chapterIndex + ",start=" + startShowableIndex + ":" + startIndexOfShowable
                + ",end=" + endShowableIndex + ":" + endIndexOfShowable;
    }

    public String getBookCoverUrl() {
        return bookCoverUrl;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    /**
     * itemType and showDivider only affect display; setting them changes nothing that ORMLite
     * stores.
     */
    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public void setShowDivider(boolean showDivider) {
        this.showDivider = showDivider;
    }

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

    /**
     * canScroll has no column, so a stored value is lost on reload and comes back false.
     */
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

    /**
     * clickType is not stored either; only the full constructor and this setter give it a value.
     */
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

    /**
     * rid is the id column, so a new value makes the next save target a different row.
     */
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

    /**
     * Reads a field that has no column; it is 0 after a load until setItemType is called.
     */
    public int getItemType() {
        return itemType;
    }

    /**
     * Defaults to true from the field initializer, including on notes loaded from the table.
     */
    public boolean isShowDivider() {
        return showDivider;
    }
}
