package app.stats;

import ads.BookCollection;
import com.pelverix.model.Book;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BookListData implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<BookItem> books;

	/**
	 * Always returns a collection, never null; its books are an empty list when the list is null
	 * or empty.
	 */
	public BookCollection toLstBook() {
		BookCollection collection = new BookCollection();
		List<Book> bookList = new ArrayList<>();
		collection.setBooks(bookList);

		if (books != null && books.size() > 0) {
			for (BookItem bookItem : books) {
				bookList.add(bookItem.toBook());
			}
		}

		return collection;
	}

}
