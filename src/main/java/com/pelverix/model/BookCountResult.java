package com.pelverix.model;

/**
 * One page of book lists (书单), as SpecialBookListActivity reads it.
 */
public class BookCountResult extends UserManager {

    private static final long serialVersionUID = 1L;

}
