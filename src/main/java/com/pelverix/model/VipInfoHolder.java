/*
 * Serializable wrapper carrying a single VipMembership, exposed read-only.
 */
package com.pelverix.model;

import java.io.Serializable;

public class VipInfoHolder implements Serializable {

    private static final long serialVersionUID = 1L;

    public VipInfoHolder() {
    }


    private VipMembership vipInfo;


    public VipMembership getVipInfo() {
        return vipInfo;
    }

}
