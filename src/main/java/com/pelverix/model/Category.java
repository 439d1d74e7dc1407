/*
 * Describes a category with an id, name, image and boolean flags for cartoon, hot, vip, hidden
 * base line and a null marker. Every field except img has a setter, so callers can build or adjust
 * instances in code, while img can be filled only by deserialization.
 */
package com.pelverix.model;

import java.io.Serializable;

public class Category implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean cartoon;
    private String channelName;
    private boolean hideBaseLine;
    private boolean hot;
    private String id;
    private String name;
    /**
     * This is a stored flag, not a null check: isNull() returns it, so a non-null Category can
     * still report true.
     */
    private boolean isNull;
    private boolean vip;
    private String img;

    public boolean isCartoon() {
        return cartoon;
    }

    public void setCartoon(boolean cartoon) {
        this.cartoon = cartoon;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public boolean isHideBaseLine() {
        return hideBaseLine;
    }

    public void setHideBaseLine(boolean hideBaseLine) {
        this.hideBaseLine = hideBaseLine;
    }

    public boolean isHot() {
        return hot;
    }

    public void setHot(boolean hot) {
        this.hot = hot;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isNull() {
        return isNull;
    }

    public void setNull(boolean isNull) {
        this.isNull = isNull;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public String getImg() {
        return img;
    }
}
