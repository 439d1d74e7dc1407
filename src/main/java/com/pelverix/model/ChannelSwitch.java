package com.pelverix.model;

import java.io.Serializable;

public class ChannelSwitch implements Serializable {

    private static final long serialVersionUID = 1L;

    private int pushDescByPushFlag;

    public int getPushDescByPushFlag() {
        return pushDescByPushFlag;
    }
}
