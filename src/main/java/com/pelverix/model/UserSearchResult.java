package com.pelverix.model;

import java.io.Serializable;

public class UserSearchResult implements Serializable {

    private static final long serialVersionUID = 1L;


    private String users;

    public String getUsers() {
        return users;
    }
}
