/*
 * Carries a layout code, a tag data source code and a list of BookSummary entries. getTempCard
 * builds a BookTag2 that copies only layout and tagDataSource, leaving out books. It then wraps
 * that BookTag2 in a CardModel, passing perId and tagDataSource as well.
 */
package ads;

import com.pelverix.model.BookTag2;
import com.pelverix.model.CardModel;
import app.bookmodel.BookSummary;

import java.io.Serializable;
import java.util.List;

/**
 * 标签块信息
 *
 */
public class BookTag implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int layout;

    private List<BookSummary> books;

    private int tagDataSource;

    public int getLayout()
    {
        return layout;
    }

    public List<BookSummary> getBooks()
    {
        return books;
    }

    public int getTagDataSource()
    {
        return tagDataSource;
    }

    public CardModel getTempCard(String perId)
    {
        BookTag2 bookTag2 = new BookTag2();
        bookTag2.setLayout(this.layout);
        bookTag2.setTagDataSource(this.tagDataSource);
        return new CardModel(perId, tagDataSource, bookTag2);
    }

}
