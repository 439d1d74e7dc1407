package com.pelverix.model;

/**
 * One page of the book lists (书单) of an order and tag, as the list screen reads it.
 */
public class BookCountResult extends UserManager {

    private static final long serialVersionUID = 1L;

}
