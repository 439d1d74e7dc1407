package com.pelverix.model;

import java.io.Serializable;

public class ReadRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean jumpFlag;
    private int position;
    private String id;
    private String readProgress;

    public void setJumpFlag(boolean jumpFlag) {
        this.jumpFlag = jumpFlag;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getId() {
        return id;
    }

    public String getReadProgress() {
        return readProgress;
    }
}
