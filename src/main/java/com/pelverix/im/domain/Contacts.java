package com.pelverix.im.domain;

import java.io.Serializable;
import java.util.List;

/**
 * 好友列表: the friends that the server returns.
 */
public class Contacts implements Serializable {

    private static final long serialVersionUID = 1L;

    public List<IMUser> users;
}
