/*
 * Enumerates six book status values, INIT to OWN, whose ordinals follow declaration order.
 */
package com.pelverix.model;

public enum  BookStatus {
	INIT,NONE,ADD,WAIT,DELETE,OWN
}
