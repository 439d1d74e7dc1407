// Stand-in for the ad SDK's (com.yq.adt) native ad entity. The SDK stand-in makes none; the reader
// stores entities in its pages as JSON, and the app's own ads (ReaderPageForSelf) build them.
package com.yq.adt;

import java.io.Serializable;
import java.util.List;

public class NativeAdResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private String adId;

    private String uuidKey;

    private String ranId;

    private int adPlatform = -1;

    private int advStyle;

    private String imageUrl;

    private List<String> imgUrlLst;

    private AdvertSmallItem advItem;

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public String getUuidKey() {
        return uuidKey;
    }

    public String getRanId() {
        return ranId;
    }

    public void setRanId(String ranId) {
        this.ranId = ranId;
    }

    public int getAdPlatform() {
        return adPlatform;
    }

    public int getAdvStyle() {
        return advStyle;
    }

    public void setAdvStyle(int advStyle) {
        this.advStyle = advStyle;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public List<String> getImgUrlLst() {
        return imgUrlLst;
    }

    public AdvertSmallItem getAdvItem() {
        return advItem;
    }
}
