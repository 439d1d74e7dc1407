/*
 * Holds the full detail record for one book, with a Serializable form and mostly read-only
 * getters. Its main job is getBook(), which turns the flat scalar fields into a new Book model.
 * The list fields, the prices and the user info are handed out as they are through getters and are
 * never copied into that Book. Nothing in the class mutates its fields after construction.
 */
package app.bookmodel;

import app.stats.BookItem;

import com.pelverix.model.Book;

import booksource.DownloadGroupState;

import java.io.Serializable;
import java.util.List;

/**
 * 书籍详情
 *
 */
public class BookInfo implements Serializable {

    private static final long  serialVersionUID = 1L;
    private String             title;
    private String             url;
    private int                size;
    private String             desc;
    private String             id;
    /**
     * Despite its name, getBook copies this into the Book's score field, not into a price setter.
     */
    private int                price;
    private String             img;
    private String             format;
    private String             author;
    private int                writingStatus;
    private int                words;
    private int                rating;                 // 评分
    private int                commentNum;             // 评论数
    private int                flag;
    private String             freeExpire;

    private String             intro;
    /**
     * getBook passes this to the Book through setLastLoadedTime as decimal text, so a genre of 3
     * becomes "3".
     */
    private int                genre;
    private int                subscript;                 // 标签
    private List<BookSummary>  recommends;                // 推荐书籍
    private List<BookSummary>  relateds;                  // 相关书籍
    private List<BookComment>  comments;                  // 书评
    private List<BookSeries>   relatedSeries;
    private List<DownloadGroupState> tags;
    private int                chapterPrice;
    private int                originalPrice;
    private int                tagDataSource;
    private int                discount;
    private int                IsUpLoad ;
    private String             copyRightInfo;
    /**
     * getBook passes this to the Book as its plain decimal text, with no date formatting.
     */
    private long bookLastUpdateDate;
    private int preferentialChapterPrice;
    private int              freeChaperNum;
    private int              preferentialBookGoldNum;
    private int isDaKa;
    private ApprenticeInfo  userInfo;
    private int payWay;

    public Book getBook() {
        Book book = new Book();
        book.setBookID(id);
        book.setBookURL(url);
        book.setBookSize(size);
        book.setBookDesc(desc);
        book.setBookTitle(title);
        book.setBookScore(price);
        book.setBookCoverURL(img);
        book.setBookFormat(BookItem.convertFormat(format));
        book.setBookAuthor(author);
        book.setWritestatus(writingStatus);
        book.setBookWords(words);
        book.setBookAverageRating(rating);
        book.setBookCommentsNum(commentNum);
        book.setPurchaseFlag(flag);
        book.setEndDate(freeExpire);
        book.setBookTag(subscript);
        book.setBookIntre(intro);
        book.setLastLoadedTime(String.valueOf(genre));
        book.setBookLastUpdateDate(String.valueOf(bookLastUpdateDate));
        book.setDiscount(discount);
        book.setPreferentialChapterPrice(preferentialChapterPrice);
        book.setFreeChaperNum(freeChaperNum);
        book.setPreferentialBookGoldNum(preferentialBookGoldNum);
        book.setTempInfoIsFull(1);
        book.setIsDaKa(isDaKa);
        book.setPayWay(payWay);
        return book;
    }

    private BookPurchaseHelper bookApp;
    public BookPurchaseHelper getBookApp() {
        return bookApp;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public List<BookSummary> getRecommends() {
        return recommends;
    }

    public List<BookSummary> getRelateds() {
        return relateds;
    }

    public List<BookComment> getComments() {
        return comments;
    }

    public int getSubscript() {
        return subscript;
    }

    public int getChapterPrice() {
        return chapterPrice;
    }

    public int getOriginalPrice() {
        return originalPrice;
    }

    public int getTagDataSource() {
        return tagDataSource;
    }

    public String getCopyRightInfo() {
        return copyRightInfo;
    }

    public List<DownloadGroupState> getTags() {
        return tags;
    }

    public List<BookSeries> getRelatedSeries() {
        return relatedSeries;
    }

    /**
     * Starts false. No method in this class ever changes it.
     */
    private boolean isFavourite = false;

    public boolean isFavourite() {
        return isFavourite;
    }

    /**
     * Inverted test: true when IsUpLoad holds 0, and false for any other value, including 1.
     */
    public boolean isUpLoad() {
        return IsUpLoad==0;
    }

    public ApprenticeInfo getUserInfo() {
        return userInfo;
    }
}
