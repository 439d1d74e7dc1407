/*
 * Holds a list of Category objects in the field categroys, which getCategroys returns as stored.
 */
package ads;

import com.pelverix.model.Category;

import java.io.Serializable;
import java.util.List;

/**
 * 分类信息
 *
 */
public class CategoryList implements Serializable
{
    private static final long serialVersionUID = 1L;

    private List<Category> categroys;

    public List<Category> getCategroys()
    {
        return categroys;
    }

}
