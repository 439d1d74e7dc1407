/*
 * Checks three BookSortComparator orders on a four-book shelf, where the book with id "DEFAULT"
 * stays last in each order. Type 4 puts the most recently read book first. Type 1 sorts by title.
 * Type 3 puts the most recently downloaded book first.
 */
package com.pelverix.util;

import static org.junit.Assert.assertEquals;

import com.pelverix.model.Book;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The bookshelf's orders, with the add-book tile always last.
 */
public class BookSortComparatorTest {

    /**
     * Sets only the id, the title and the two times that the orders under test differ by.
     */
    private static Book book(String id, String title, long read, long downloaded) {
        Book b = new Book();
        b.setBookID(id);
        b.setBookTitle(title);
        b.setLastReadTime(read);
        b.setDownloadTime(downloaded);
        return b;
    }

    private static List<String> ids(List<Book> books) {
        List<String> ids = new ArrayList<String>();
        for (Book b : books) {
            ids.add(b.getBookID());
        }
        return ids;
    }

    @Test
    public void eachSortTypeOrdersTheShelf() {
        // The values give each order a different result: read times 30 > 20 > 10 give b, c, a;
        // titles A < B < C give b, a, c; download times 300 > 200 > 100 give a, c, b.
        List<Book> shelf = new ArrayList<Book>(Arrays.asList(
                book("DEFAULT", "", 0, 0), book("a", "B book", 10, 300), book("b", "A book", 30, 100),
                book("c", "C book", 20, 200)));
        Collections.sort(shelf, new BookSortComparator(4));
        // DEFAULT, with zero times and an empty title, still ends up last in every order.
        assertEquals(Arrays.asList("b", "c", "a", "DEFAULT"), ids(shelf));
        Collections.sort(shelf, new BookSortComparator(1));
        assertEquals(Arrays.asList("b", "a", "c", "DEFAULT"), ids(shelf));
        Collections.sort(shelf, new BookSortComparator(3));
        assertEquals(Arrays.asList("a", "c", "b", "DEFAULT"), ids(shelf));
    }
}
