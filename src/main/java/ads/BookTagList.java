/*
 * Wraps a list of BookTag blocks, which getBookTags returns as stored.
 */
package ads;

import java.io.Serializable;
import java.util.List;

/**
 * 标签块信息
 *
 */
public class BookTagList implements Serializable
{
    private static final long serialVersionUID = 1L;

    private List<BookTag> bookTags;

    public List<BookTag> getBookTags()
    {
        return bookTags;
    }

}
