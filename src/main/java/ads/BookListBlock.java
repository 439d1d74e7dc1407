/*
 * Pairs a list of BookSummary entries with a JumpTarget stored as rankLand. Both are returned as
 * stored and stay null until set.
 */
package ads;

import app.bookmodel.BookSummary;
import com.pelverix.model.JumpTarget;

import java.io.Serializable;
import java.util.List;

/**
 * 书库榜单
 *
 */
public class BookListBlock implements Serializable
{
    private static final long serialVersionUID = 1L;

    private List<BookSummary> books;

    private JumpTarget rankLand;

    public List<BookSummary> getBooks()
    {
        return books;
    }

    public JumpTarget getRankLand()
    {
        return rankLand;
    }

}
