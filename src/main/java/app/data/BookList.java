/*
 * Serializable wrapper of one list of BookSummary, which the getter returns as held, null when
 * never assigned.
 */
package app.data;

import app.bookmodel.BookSummary;
import java.io.Serializable;
import java.util.List;

public class BookList implements Serializable {

    private static final long serialVersionUID = 1L;


    private List<BookSummary> books;

    public List<BookSummary> getBooks() {
        return books;
    }
}
