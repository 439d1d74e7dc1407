/*
 * Serializable list-item user profile with icon, nickname and signature, built either empty or
 * from all three values. Only the nickname and signature have getters, so the icon cannot be read
 * through this class.
 */
package com.pelverix.model;

import com.core.sdk.ui.adapter.ListItem;

import java.io.Serializable;

public class UserProfile implements ListItem, Serializable {

    private static final long serialVersionUID = 1L;

    private String userIcon,userNickName,userSignature;

    public UserProfile() {

    }

    public UserProfile(String userIcon,String userNickName,String userSignature){
        this.userIcon=userIcon;
        this.userNickName=userNickName;
        this.userSignature=userSignature;
    }

    public String getUserNickName() {
        return userNickName;
    }

    public String getUserSignature() {
        return userSignature;
    }
}
