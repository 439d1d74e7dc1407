/*
 * Holds an uploadCount, a separate count and a list of CategoryCountItem entries. Both counts are
 * stored values, not computed from items, so they can disagree with the list.
 */
package ads;

import com.pelverix.model.CategoryCountItem;

import java.io.Serializable;
import java.util.List;

/**
 * 上传信息
 *
 */
public class UploadList implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int uploadCount;

    private int count;

    private List<CategoryCountItem> items;

    public int getUploadCount()
    {
        return uploadCount;
    }

    public int getCount()
    {
        return count;
    }

    public List<CategoryCountItem> getItems()
    {
        return items;
    }

}
