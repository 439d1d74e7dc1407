/*
 * Holds a list of recommended books and slices it into pages of KWSRB_PAGE_SIZE books, 6 by
 * default. Callers ask getBookItemByPageIndex for page 1 upward and use isEnd to learn whether a
 * page is the last.
 */
package com.pelverix.model;

import app.bookmodel.BookSummary;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BookPager implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Public and mutable, and both paging methods read it on each call, so changing it moves every
     * page boundary.
     */
    public static int KWSRB_PAGE_SIZE = 6;
    private String desc;
    private int recResult;
    private List<BookSummary> books;

    public String getDesc() {
        return desc;
    }

    public int getRecResult() {
        return recResult;
    }

    
    public void setRecResult(int recResult) {
    	this.recResult = recResult;
    }

    public List<BookSummary> getBooks() {
        return books;
    }

    public List<BookSummary> getBookItemByPageIndex(int pageIndex) {
        if (books == null || books.size() == 0) {
            return null;
        }

        // When all books fit in one page, the list itself comes back for any pageIndex.
        if (KWSRB_PAGE_SIZE >= books.size()) {
            return books;
        }

        int startIndex;
        if (pageIndex == 1) {
            startIndex = 0;
        } else {
            startIndex = (pageIndex - 1) * KWSRB_PAGE_SIZE;
        }

        int endIndex = pageIndex * KWSRB_PAGE_SIZE;

        // Clamps the end when the page would run past the list: with 14 books and page 3, start is
        // 12, 12+6 exceeds 14, so end becomes 14 and the page holds 2 books. Page 4 gives start 18
        // above end 14, so the result is empty.
        if (startIndex + KWSRB_PAGE_SIZE > books.size()) {
            endIndex = books.size();
        }
        List<BookSummary> result = new ArrayList<BookSummary>();

        for (int i = startIndex; i < endIndex; i++) {
            result.add(books.get(i));
        }

        return result;
    }

    public boolean isEnd(int pageIndex) {
        if (books == null || books.size() == 0) {
            return true;
        }

        if (KWSRB_PAGE_SIZE >= books.size()) {
            return true;
        }

        if (pageIndex < 1) {
            return true;
        }

        // With 14 books, page 2 reaches 12 and is not the end, while page 3 reaches 18 and is.
        return (pageIndex * KWSRB_PAGE_SIZE) < books.size() ? false : true;
    }
}
