/*
 * Mutable profile summary of an icon, id, intro text and nick, each with a plain getter and
 * setter; there is no validation, so any value, null included, is stored as given.
 */
package com.pelverix.model;

import java.io.Serializable;

public class FriendIcon implements Serializable {

    private static final long serialVersionUID = 1L;

    private String icon;
    private String id;
    private String intro;
    private String nick;

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }
}
