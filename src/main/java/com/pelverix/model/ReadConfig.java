package com.pelverix.model;

/**
 * 阅读配置: the reward settings of RewardConfig plus the entry that the social tab may open
 * instead (openType 2: a web page titled itemText at pageUrl).
 */
public class ReadConfig extends RewardConfig {

    private static final long serialVersionUID = 1L;

    private String itemText;
    private int openType;
    private String pageUrl;

    /**
     * The configuration used when none is stored: RewardConfig's defaults, no entry.
     */
    public static ReadConfig loadDefaultConfig() {
        return new ReadConfig();
    }

    public String getItemText() {
        return itemText;
    }

    public int getOpenType() {
        return openType;
    }

    public String getPageUrl() {
        return pageUrl;
    }
}
