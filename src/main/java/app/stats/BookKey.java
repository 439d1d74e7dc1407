/*
 * Holds a book's id, title and key; toNewKeyModel() copies all three into a new BookInfo3, and
 * getKey() is the only other reader.
 */
package app.stats;

import com.pelverix.model.BookInfo3;

import java.io.Serializable;

public class BookKey implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	private String bookId;
	private String bookTitle;
	private String key;
	
	public String getKey() {
		return key;
	}
	
	public BookInfo3 toNewKeyModel(){
		BookInfo3 bookInfo3=new BookInfo3();
		bookInfo3.setBookID(bookId);
		bookInfo3.setKey(key);
		bookInfo3.setBookTitle(bookTitle);
		return bookInfo3;
	}

}
