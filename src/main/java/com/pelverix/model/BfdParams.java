package com.pelverix.model;

import java.util.Map;
import java.io.Serializable;

public class BfdParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, String> bfdDefaultParamMap;

    public Map<String, String> getBfdDefaultParamMap() {
        return bfdDefaultParamMap;
    }
}
