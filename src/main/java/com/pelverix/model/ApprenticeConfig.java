package com.pelverix.model;

import java.io.Serializable;

public class ApprenticeConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String defaultApprenticeConfigInfo;
    private String desc;
    private String img;
    private JumpTarget land;
    private String title;

    public String getDefaultApprenticeConfigInfo() {
        return defaultApprenticeConfigInfo;
    }

    public String getDesc() {
        return desc;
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
