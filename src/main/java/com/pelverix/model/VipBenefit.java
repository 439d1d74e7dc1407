/*
 * Read-only list item describing one VIP benefit: an image ID, a title and a description.
 */
package com.pelverix.model;

import com.core.sdk.ui.adapter.ListItem;
import java.io.Serializable;

/**
 * @Description   VIP权益   <br/>
 */
public class VipBenefit implements ListItem, Serializable {

    private static final long serialVersionUID = 1L;

    public VipBenefit() {
    }

    private int imgId;

    private String title;

    private String desc;

    public int getImgId() {
        return imgId;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }
}
