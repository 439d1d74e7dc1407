/*
 * Describes one screen entry: images, a JumpTarget, duration, weight, type, expire and fire
 * strings, and an advert flag. Only tmpTotal has a setter; every other field is read-only here.
 */
package com.pelverix.model;

import java.util.List;
import java.io.Serializable;

public class ScreenInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The one writable field, which lets callers store a value on the instance after it is loaded;
     * it defaults to 0.
     */
    private int tmpTotal;
    private boolean advert;
    private int duration;
    /**
     * expire and fire are kept as raw strings; no date parsing happens here.
     */
    private String expire;
    private String fire;
    private String id;
    private List<String> images;
    private JumpTarget land;
    private String name;
    private int screenType;
    private int weight;

    public int getTmpTotal() {
        return tmpTotal;
    }

    public void setTmpTotal(int tmpTotal) {
        this.tmpTotal = tmpTotal;
    }

    public boolean isAdvert() {
        return advert;
    }

    public int getDuration() {
        return duration;
    }

    public String getExpire() {
        return expire;
    }

    public String getFire() {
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

    public int getScreenType() {
        return screenType;
    }

    public int getWeight() {
        return weight;
    }
}
