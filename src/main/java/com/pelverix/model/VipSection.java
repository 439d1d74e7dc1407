package com.pelverix.model;

import java.util.List;
import android.content.Intent;
import java.io.Serializable;

public class VipSection implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Object> books;
    private Intent id;
    private String layout;
    private String name;
    private long residualTime;
    private int tagType;

    public List<Object> getBooks() {
        return books;
    }

    public Intent getId() {
        return id;
    }

    public String getLayout() {
        return layout;
    }

    public String getName() {
        return name;
    }

    public long getResidualTime() {
        return residualTime;
    }

    public int getTagType() {
        return tagType;
    }
}
