/*
 * Serializable result of a user list, holding a count and the FriendIcon items.
 */
package com.pelverix.model;

import java.io.Serializable;
import java.util.List;

public class UserListResult implements Serializable{

    private static final long serialVersionUID = 1L;

    private int count;
    private List<FriendIcon> items;

    public int getCount() {
        return count;
    }

    public List<FriendIcon> getItems() {
        return items;
    }
}
