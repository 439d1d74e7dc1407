/*
 * Mutable entry with an icon url, title and JumpTarget land, each with a getter and setter, so it
 * can be built in code as well as filled by parsing.
 */
package com.pelverix.model;

import java.io.Serializable;

public class ChannelItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String iconUrl;
    private JumpTarget land;
    private String title;

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public JumpTarget getLand() {
        return land;
    }

    public void setLand(JumpTarget land) {
        this.land = land;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
