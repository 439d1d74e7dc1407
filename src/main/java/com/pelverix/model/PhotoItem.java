/*
 * Serializable photo record. The id, path, time and name are fixed by the constructor, while a
 * checked flag can be toggled through setCheck.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * 照片
 */
public class PhotoItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**图片id*/
    private long imgId;
    /**图片地址*/
    private String path;
    private long time;
    /**图片名字*/
    private String name;

    /**
     * Defaults to false and is the only field that changes after construction.
     */
    private boolean isCheck;

    public PhotoItem() {
    }

    public PhotoItem(long imgId, String path, long time, String name) {
        this.imgId = imgId;
        this.path = path;
        this.time = time;
        this.name = name;
    }

    public long getImgId() {
        return imgId;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }
}
