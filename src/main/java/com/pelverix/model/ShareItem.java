package com.pelverix.model;

import java.io.Serializable;

public class ShareItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String imgId;
    private SHARE_MEDIA shareType;
    private String text;

    public String getImgId() {
        return imgId;
    }

    public SHARE_MEDIA getShareType() {
        return shareType;
    }

    public String getText() {
        return text;
    }
}
