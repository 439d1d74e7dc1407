/*
 * Serializable list-item row for a gold ranking: user id, nickname, gold count and icon URL, all
 * read-only through getters.
 */
package com.pelverix.model;

import com.core.sdk.ui.adapter.ListItem;

import java.io.Serializable;

public class GoldRankUser implements ListItem, Serializable {

    private static final long serialVersionUID = 1L;

    private String userID;

    private String nickName;

    private int goldNum;

    private String userIconUrl;

    public String getUserID() {
        return userID;
    }

    public String getNickName() {
        return nickName;
    }

    public int getGoldNum() {
        return goldNum;
    }

    public String getUserIconUrl() {
        return userIconUrl;
    }
}
