/*
 * One shelf recommendation entry with title, image URL, jump target and weight, usable as a
 * ListItem and serializable.
 */
package ads;

import com.google.gson.annotations.SerializedName;
import com.core.sdk.ui.adapter.ListItem;
import com.pelverix.model.JumpTarget;

import java.io.Serializable;

/**
 * 书架推荐icon信息
 *
 */
public class ShelfTag implements ListItem, Serializable
{
    private static final long serialVersionUID = 1L;
    private String title;
    /**
     * Gson fills imageUrl from either the imageUrl or the img JSON key, and writes it back out as
     * imageUrl.
     */
    @SerializedName(value = "imageUrl", alternate = "img")
    private String imageUrl;
    private JumpTarget land;
    private int weight;

    public String getTitle()
    {
        return title;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public JumpTarget getLand()
    {
        return land;
    }

    public int getWeight()
    {
        return weight;
    }

}
