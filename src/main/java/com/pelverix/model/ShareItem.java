package com.pelverix.model;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.Serializable;

/**
 * 分享平台条目: a platform of the share panel, its icon, name and share target (null for the
 * in-app book friends).
 */
public class ShareItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private int imgId;
    private String text;
    private SHARE_MEDIA shareType;

    public ShareItem(int imgId, String text, SHARE_MEDIA shareType) {
        this.imgId = imgId;
        this.text = text;
        this.shareType = shareType;
    }

    public int getImgId() {
        return imgId;
    }

    public SHARE_MEDIA getShareType() {
        return shareType;
    }

    public String getText() {
        return text;
    }
}
