package com.pelverix.model;

import java.io.Serializable;

public class DeviceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int currentSDKVersion;

    public int getCurrentSDKVersion() {
        return currentSDKVersion;
    }
}
