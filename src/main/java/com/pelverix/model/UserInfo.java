package com.pelverix.model;

import com.j256.ormlite.table.DatabaseTable;

/**
 * The signed-in user as the app keeps it (AppPreferences); the same entity as UserInfo2, under the
 * name that most screens use.
 */
@DatabaseTable(tableName = "_user")
public class UserInfo extends UserInfo2 {

    private static final long serialVersionUID = 1L;

    public String getIntro() {
        return getUserIntro();
    }

    public boolean isVip() {
        return "true".equalsIgnoreCase(getIsSubscriber());
    }
}
