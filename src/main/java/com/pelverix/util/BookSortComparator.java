package com.pelverix.util;

import com.pelverix.model.Book;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * The orders of the bookshelf: 1 by title, 2 by author (both as Chinese text sorts), 3 the latest
 * downloaded first, 4 (and any other) the latest read first. The "DEFAULT" tile that adds books
 * stays last.
 */
public class BookSortComparator implements Comparator<Book> {

    private final int sortType;
    private final Collator collator = Collator.getInstance(Locale.CHINA);

    public BookSortComparator(int sortType) {
        this.sortType = sortType;
    }

    @Override
    public int compare(Book a, Book b) {
        boolean da = "DEFAULT".equalsIgnoreCase(a.getBookID());
        boolean db = "DEFAULT".equalsIgnoreCase(b.getBookID());
        if (da || db) {
            return da == db ? 0 : (da ? 1 : -1);
        }
        switch (sortType) {
            case 1:
                return collator.compare(text(a.getBookTitle()), text(b.getBookTitle()));
            case 2:
                return collator.compare(text(a.getBookAuthor()), text(b.getBookAuthor()));
            case 3:
                return Long.compare(b.getDownloadTime(), a.getDownloadTime());
            default:
                return Long.compare(b.getLastReadTime(), a.getLastReadTime());
        }
    }

    private static String text(String s) {
        return s == null ? "" : s.trim();
    }
}
