package com.pelverix.model;

import essay.Essay;
import java.io.Serializable;

public class ListItemWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private Essay data;
    private int itemViewType;

    public Essay getData() {
        return data;
    }

    public void setData(Essay data) {
        this.data = data;
    }

    public int getItemViewType() {
        return itemViewType;
    }
}
