package com.pelverix.model;

import java.io.Serializable;

public class LandConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private int landType;
    private String param1;
    private int paramCount;

    public void setLandType(int landType) {
        this.landType = landType;
    }

    public String getParam1() {
        return param1;
    }

    public void setParam1(String param1) {
        this.param1 = param1;
    }

    public void setParamCount(int paramCount) {
        this.paramCount = paramCount;
    }
}
