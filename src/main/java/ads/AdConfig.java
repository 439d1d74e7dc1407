/*
 * Serializable, read-only record for one ad entry: its position, source, app and ad identifiers,
 * weight and priority, plus an open flag. Only getters are declared.
 */
package ads;

import java.io.Serializable;

/***
 * 广告配置实体
 */
public class AdConfig implements Serializable{

    private static final long serialVersionUID = 1L;

    private int adPosition;
    private int adSource;
    private String appId;
    private String adId;
    private int weight;
    private int pri;
    /**
     * Starts as true, so an entry counts as open unless its data sets it to false.
     */
    private boolean isOpen = true;

    public int getAdPosition() {
        return adPosition;
    }

    public int getAdSource() {
        return adSource;
    }

    public String getAppId() {
        return appId;
    }

    public String getAdId() {
        return adId;
    }

    public int getWeight() {
        return weight;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public int getPri() {
        return pri;
    }
}
