/*
 * Serializable card contents: description, icon and image strings, a title and a JumpTarget under
 * land. Each field has only a getter, so callers cannot change a card.
 */
package app.data;

import com.pelverix.model.JumpTarget;

import java.io.Serializable;

public class Card implements Serializable {

    private static final long serialVersionUID = 1L;

    private String description;
    private String icon;
    private String img;
    private JumpTarget land;
    private String title;

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public String getImg() {
        return img;
    }

    public JumpTarget getLand() {
        return land;
    }

    public String getTitle() {
        return title;
    }
}
