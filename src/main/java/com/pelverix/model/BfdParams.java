package com.pelverix.model;

import java.util.HashMap;
import java.util.Map;

public class BfdParams {

    /**
     * A new map for each report; callers put their own values into it.
     */
    public static Map<String, String> getBfdDefaultParamMap() {
        return new HashMap<String, String>();
    }
}
