/*
 * Holds a list of BannerItem objects that getBanners returns as stored; the list is null until
 * filled in.
 */
package ads;

import com.pelverix.model.BannerItem;

import java.io.Serializable;
import java.util.List;

/**
 * banner 列表
 *
 */
public class BannerList implements Serializable
{
    private static final long serialVersionUID = 1L;

    private List<BannerItem> banners;

    public List<BannerItem> getBanners()
    {
        return banners;
    }

}
