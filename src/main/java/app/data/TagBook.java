/*
 * A tag card for the book list: a type, its title and description, an optional list of BookSummary
 * and a flag for showing them. After construction only showBooks and books can change; the
 * no-argument constructor leaves title and desc null.
 */
package app.data;

import java.util.List;
import app.bookmodel.BookSummary;
import java.io.Serializable;

public class TagBook implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean showBooks;
    private List<BookSummary> books;
    private String desc;
    private int tagType;
    private String title;

    public TagBook() {
    }

    /** A default tag with the texts its card shows: 1 is the man's, any other the woman's. */
    public TagBook(int tagType) {
        // Type 1 picks the man's texts; any other value, such as 0 or 2, takes the woman's, so
        // this constructor never leaves title or desc null.
        this.tagType = tagType;
        this.title = tagType == 1 ? "我是男生" : "我是女生";
        this.desc = tagType == 1 ? "男频小说" : "女频小说";
    }

    public boolean isShowBooks() {
        return showBooks;
    }

    public void setShowBooks(boolean showBooks) {
        this.showBooks = showBooks;
    }

    public List<BookSummary> getBooks() {
        return books;
    }

    public void setBooks(List<BookSummary> books) {
        this.books = books;
    }

    public String getDesc() {
        return desc;
    }

    public int getTagType() {
        return tagType;
    }

    public String getTitle() {
        return title;
    }
}
