package com.pelverix.model;

import app.api.ConfigManager;
import app.data.UrlInfo;

import java.io.Serializable;

public class ApprenticeConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String desc;
    private String img;
    private JumpTarget land;
    private String title;

    /**
     * The config used while none is stored: 邀请收徒, whose target (its callers open it) is the
     * invitation page, the one the sign-in page's 邀请好友 task opens.
     */
    public static ApprenticeConfig getDefaultApprenticeConfigInfo() {
        ApprenticeConfig config = new ApprenticeConfig();
        config.title = "邀请收徒";
        UrlInfo urlInfo = ConfigManager.getUrlInfo();
        config.land = new JumpTarget();
        config.land.setLandType(1);
        config.land.setParam1(urlInfo == null ? "https://h.reader.example/invite?hostsdk=fullscreen" : urlInfo.getInvitation());
        config.land.setParam2(config.title);
        config.land.setParamCount(2);
        return config;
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
