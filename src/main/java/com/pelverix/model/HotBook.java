/*
 * A serializable type with no fields of its own; only its class identifies it.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * 书城的书包卡片条目 (see BagBookItem).
 */
public class HotBook implements Serializable {

    private static final long serialVersionUID = 1L;

}
