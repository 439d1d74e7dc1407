package com.pelverix.model;

import java.io.Serializable;

public class BannerItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String img;
    private JumpTarget land;
    private int locImgId;
    private String title;

    public String getImg() {
        return img;
    }

    public JumpTarget getLand() {
        return land;
    }

    public int getLocImgId() {
        return locImgId;
    }

    public String getTitle() {
        return title;
    }
}
