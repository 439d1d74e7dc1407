/*
 * Chat user model for the chat UI, built either by Gson from JSON ("id" or "friendId", "nick",
 * "icon") or from a Hyphenate contact. Identity rests on username alone: getId, equals and
 * hashCode all use it. Display text falls back from nickname to username.
 */
package com.pelverix.im.domain;

import com.cq.lanniser.imui.commons.models.IUser;
import com.google.gson.annotations.SerializedName;
import com.hyphenate.chat.EMContact;

public class IMUser implements IUser {
    private String initialLetter;

    /**
     * Gson fills username from either the "id" or the "friendId" key.
     */
    @SerializedName(value = "id", alternate = {"friendId"})
    private String username;

    @SerializedName(value = "nick")
    private String nickname;

    @SerializedName(value = "icon")
    private String avatar;


    public IMUser(String username) {
        this.username = username;
    }

    /**
     * Avatar starts as an empty string here rather than null.
     */
    public IMUser(EMContact emContact) {
        this.username = emContact.getUsername();
        this.nickname = emContact.getNickname();
        this.avatar = "";
    }

    /**
     * Defaults to "#" on the first read if no letter was set.
     */
    public String getInitialLetter() {
        if (initialLetter == null) {
            setInitialLetter("#");
        }
        return initialLetter;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setInitialLetter(String initialLetter) {
        this.initialLetter = initialLetter;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    @Override
    public int hashCode() {
        // Based only on username, so it agrees with equals.
        return username.hashCode() * 17;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof IMUser)) {
            return false;
        }

        // Compares usernames only, since getId returns the other user's username; nickname and
        // avatar are ignored.
        return username.equals(((IMUser) obj).getId());
    }

    @Override
    public String toString() {
        return nickname == null ? username : nickname;
    }

    @Override
    public String getId() {
        return username;
    }

    @Override
    public String getDisplayName() {

        // Nickname wins when set; with no nickname, the username "admin" shows a fixed
        // system-administrator label and any other user shows the username.
        String tDisplayName = this.nickname;
        if (tDisplayName == null) {
            if ("admin".equals(username)) {
                tDisplayName = "系统管理员";
            } else {
                tDisplayName = username;
            }
        }

        return tDisplayName;
    }

    @Override
    public String getAvatarFilePath() {
        return avatar;
    }
}
