package com.pelverix.model;

import java.io.Serializable;

public class PersonHomeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String books;
    private String comments;
    private String friendStatus;
    private String praises;
    private String readBooks;
    private int readTimes;
    private String storeBooks;
    private FriendIcon user;
    private boolean vip;

    public String getBooks() {
        return books;
    }

    public String getComments() {
        return comments;
    }

    public String getFriendStatus() {
        return friendStatus;
    }

    public String getPraises() {
        return praises;
    }

    public String getReadBooks() {
        return readBooks;
    }

    public int getReadTimes() {
        return readTimes;
    }

    public String getStoreBooks() {
        return storeBooks;
    }

    public FriendIcon getUser() {
        return user;
    }

    public boolean isVip() {
        return vip;
    }
}
