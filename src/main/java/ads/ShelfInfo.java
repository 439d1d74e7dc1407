/*
 * Wraps a single ShelfTag, which getShelfTag returns as stored.
 */
package ads;

import java.io.Serializable;

/**
 * 书架推荐icon信息
 *
 */
public class ShelfInfo implements Serializable
{
    private static final long serialVersionUID = 1L;
    private ShelfTag shelfTag;

    public ShelfTag getShelfTag()
    {
        return shelfTag;
    }

}
