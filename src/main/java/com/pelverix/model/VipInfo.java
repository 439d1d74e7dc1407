package com.pelverix.model;

/**
 * The VIP membership as AppPreferences stores it (see VipMembership).
 */
public class VipInfo extends VipMembership {

    private static final long serialVersionUID = 1L;
}
