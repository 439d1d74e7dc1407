/*
 * Mutable holder for a list of Book objects. setBooks stores the given reference, so later changes
 * to that list show through getBooks.
 */
package ads;

import com.pelverix.model.Book;

import java.io.Serializable;
import java.util.List;

public class BookCollection implements Serializable
{

    private static final long serialVersionUID = 1L;

    private List<Book> books;

    public List<Book> getBooks()
    {
        return books;
    }

    public void setBooks(List<Book> books)
    {
        this.books = books;
    }

}
