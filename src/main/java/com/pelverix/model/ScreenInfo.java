package com.pelverix.model;

import java.util.List;
import java.io.Serializable;

public class ScreenInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int tmpTotal;
    private boolean advert;
    private String duration;
    private long expire;
    private long fire;
    private String id;
    private List<String> images;
    private JumpTarget land;
    private String name;
    private String screenType;
    private String weight;

    public int getTmpTotal() {
        return tmpTotal;
    }

    public void setTmpTotal(int tmpTotal) {
        this.tmpTotal = tmpTotal;
    }

    public boolean isAdvert() {
        return advert;
    }

    public String getDuration() {
        return duration;
    }

    public long getExpire() {
        return expire;
    }

    public long getFire() {
        return fire;
    }

    public String getId() {
        return id;
    }

    public List<String> getImages() {
        return images;
    }

    public JumpTarget getLand() {
        return land;
    }

    public String getName() {
        return name;
    }

    public String getScreenType() {
        return screenType;
    }

    public String getWeight() {
        return weight;
    }
}
