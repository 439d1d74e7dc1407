package com.pelverix.model;

import java.io.Serializable;

public class LoginUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userID;

    public String getUserID() {
        return userID;
    }
}
