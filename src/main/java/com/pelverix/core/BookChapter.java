/*
 * Maps one book chapter to a row of the "_book_chapter" table through ORMLite, and also serves as
 * a list item. The chapter can link to a model chapter object; setBook and the two-argument
 * constructor copy that object's name and book id into the stored columns. getSrc returns the
 * stored src after URL-decoding it. isSameChapter and getChapterId decide identity from order and
 * title, and from the linked object whenever one is present.
 */
package com.pelverix.core;

import commonutil.Md5Util;
import commonutil.StringUtil;

import com.core.sdk.ui.adapter.ListItem;
import com.pelverix.model.Book;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.net.URLDecoder;
import java.nio.charset.Charset;

@DatabaseTable(tableName = "_book_chapter")
public class BookChapter implements ListItem, Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = "startIndex")
    private long startIndex;

    @DatabaseField(columnName = "ednIndex")
    private long endIndex;

    @DatabaseField(columnName = "bookTitle")
    private String bookTitle;

    public String getBookTitle() {
        return bookTitle;
    }

    public void setBookTitle(String bookTitle) {
        this.bookTitle = bookTitle;
    }

    public long getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(long startIndex) {
        this.startIndex = startIndex;
    }

    public void setEndIndex(long endIndex) {
        this.endIndex = endIndex;
    }

    @DatabaseField(canBeNull = false, columnName = "bookID")
    private String bookId;

    @DatabaseField(columnName = "src")
    private String src;

    @DatabaseField(columnName = "order")
    private String order;

    @DatabaseField(columnName = "playOrder")
    private String playOrder;

    @DatabaseField(columnName = "navLevel")
    private String navLevel;

    /**
     * Not annotated as a column, so a chapter read back from the table has no linked object until
     * setBook is called, and getChapterId then falls back to hashing.
     */
    private com.pelverix.model.BookChapter book;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    /**
     * Decodes the stored src with the platform default charset. A null src (a local chapter) is
     * returned as is; a malformed one makes decode throw, and the catch then returns it as is.
     */
    public String getSrc() {
        String text = src;
        if (src == null) return null;
        try {
            text = URLDecoder.decode(src, Charset.defaultCharset().name());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public void setPlayOrder(String playOrder) {
        this.playOrder = playOrder;
    }

    public void setNavLevel(String navLevel) {
        this.navLevel = navLevel;
    }

    public com.pelverix.model.BookChapter getBook() {
        return book;
    }

    public void setBook(com.pelverix.model.BookChapter book) {
        // A null argument is ignored, so the title and id already held are kept rather than
        // cleared.
        if (book == null) {
            return;
        }
        this.book = book;
        this.bookTitle = book.getName();
        this.bookId = book.getBookId();
    }

    /**
     * The book argument must be non-null because its name is read at once. The title always comes
     * from the book, and its book id is used only when the bookId argument is empty.
     */
    public BookChapter(String bookId, com.pelverix.model.BookChapter book) {
        this.bookId = bookId;
        this.book = book;
        this.bookTitle = book.getName();
        if (StringUtil.isEmpty(bookId)) {
            this.bookId = book.getBookId();
        }
    }

    public BookChapter() {
    }


    /**
     * <p>
     * 描述: 是否为同一章节.
     * <p>
     * 判断相同章节的逻辑是： order和bookTitle一样，且两者都有书籍时书籍也相同
     */
    public boolean isSameChapter(BookChapter o) {
        if (o == null) {
            return false;
        }

        // Order and title are each passed through StringUtil.toLowerCase before equals, so two
        // chapters whose order or title differ only in letter case can still match.
        String tOrder = StringUtil.toLowerCase(this.getOrder());
        String oOrder = StringUtil.toLowerCase(o.getOrder());

        boolean ooeq = tOrder.equals(oOrder);
        String tTitle = StringUtil.toLowerCase(this.getBookTitle());
        String oTitle = StringUtil.toLowerCase(o.getBookTitle());

        boolean otneq = tTitle.equals(oTitle);

        com.pelverix.model.BookChapter tBook=o.getBook();
        com.pelverix.model.BookChapter oBook=this.getBook();

        // Stays true when either chapter lacks a linked object, so then order and title alone
        // decide the match.
        boolean booketq=true;
        if(tBook!=null&&oBook!=null){
            booketq=tBook.eq(oBook);
        }

        return ooeq && otneq&&booketq;
    }

    public String getChapterId() {
        // With a linked object, its id is used. Otherwise the id is an MD5 of book id, decoded src
        // and title joined as strings, where a null part joins as "null": book id "b1", no src,
        // title "T" hashes "b1nullT".
        return this.getBook() != null ? this.getBook().getId() : Md5Util.toMd5(this.getBookId() + this.getSrc() + this.getBookTitle());
    }
}
