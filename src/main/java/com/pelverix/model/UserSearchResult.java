/*
 * Holds the IMUser list of a user search. getUsers returns the field itself, which starts null.
 */
package com.pelverix.model;

import com.pelverix.im.domain.IMUser;

import java.util.List;

import java.io.Serializable;

public class UserSearchResult implements Serializable {

    private static final long serialVersionUID = 1L;


    private List<IMUser> users;

    public List<IMUser> getUsers() {
        return users;
    }
}
