/*
 * Static switches. Both im_is_opened and adv_is_opened return false unconditionally, so any branch
 * guarded by them does not run.
 */
package com.pelverix.model;

import java.io.Serializable;

public class FeatureFlags implements Serializable {

    private static final long serialVersionUID = 1L;

    public static boolean im_is_opened(){
        return false;
    }

    public static boolean adv_is_opened(){
        return false;
    }
}
