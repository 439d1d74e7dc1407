/*
 * Holds one advert as the server describes it: a title, a cover URL or image resource id, a click
 * URL, a message id and an int from. There are getters only, so each field keeps whatever
 * deserialization put in, else null or 0.
 */
package com.pelverix.model;

import java.io.Serializable;

public class Advert implements Serializable {

    private static final long serialVersionUID = 1L;

    private String clickUrl;
    private String coverUrl;
    private int from;
    private int imgResId;
    private String msgId;
    private String title;

    public String getClickUrl() {
        return clickUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public int getFrom() {
        return from;
    }

    public int getImgResId() {
        return imgResId;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getTitle() {
        return title;
    }
}
