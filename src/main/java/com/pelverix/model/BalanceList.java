package com.pelverix.model;

/**
 * The balance records as the server pages them (see InfoPage).
 */
public class BalanceList extends InfoPage {

    private static final long serialVersionUID = 1L;
}
