/*
 * Holds a chapter list and a separate count. The count is stored rather than computed from the
 * list, so the two can differ.
 */
package ads;

import com.pelverix.model.BookChapter;

import java.io.Serializable;
import java.util.List;

public class ChapterList implements Serializable
{
    private static final long serialVersionUID = 1L;

    private List<BookChapter> chapters;

    private int count;

    public List<BookChapter> getChapters()
    {
        return chapters;
    }

    public int getCount()
    {
        return count;
    }

}
