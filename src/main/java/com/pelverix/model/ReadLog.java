package com.pelverix.model;

import java.io.Serializable;

public class ReadLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private int readTime;
    private int tmpTotalTime;

    public int getReadTime() {
        return readTime;
    }

    public int getTmpTotalTime() {
        return tmpTotalTime;
    }
}
