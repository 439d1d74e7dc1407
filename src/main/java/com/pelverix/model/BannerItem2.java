/*
 * A banner entry with a channel name, a single-picture flag, an image, a title and a JumpTarget
 * land. Only channelName and singlePic have setters; img, land and title arrive only through
 * deserialization.
 */
package com.pelverix.model;

import java.io.Serializable;

public class BannerItem2 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String channelName;
    /**
     * A primitive boolean, so it reads false when not set.
     */
    private boolean singlePic;
    private String img;
    private JumpTarget land;
    private String title;

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public boolean isSinglePic() {
        return singlePic;
    }

    public void setSinglePic(boolean singlePic) {
        this.singlePic = singlePic;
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
