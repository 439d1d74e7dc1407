/*
 * Serializable record of one book's access details: a big tag type, the book id, its categories,
 * an end date and an expiry, each exposed only through a getter.
 */
package app.data;

import java.io.Serializable;

public class BookAccessInfo implements Serializable {

    private static final long serialVersionUID = 1L;


    private int bigTagType;

    public int getBigTagType() {
        return bigTagType;
    }
    private String bookId;

    public String getBookId() {
        return bookId;
    }
    private String cats;

    public String getCats() {
        return cats;
    }
    /**
     * Kept as plain text; nothing here parses it as a date.
     */
    private String endDate;

    public String getEndDate() {
        return endDate;
    }
    private String expire;

    public String getExpire() {
        return expire;
    }
}
