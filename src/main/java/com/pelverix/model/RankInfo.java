/*
 * Mutable serializable rank entry with an id, an isServices string and a rank name, each with a
 * getter and setter.
 */
package com.pelverix.model;

import java.io.Serializable;

public class RankInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The field is named iD, so its accessors are getID and setID.
     */
    private String iD;
    private String isServices;
    private String rankName;

    public String getID() {
        return iD;
    }

    public void setID(String iD) {
        this.iD = iD;
    }

    public String getIsServices() {
        return isServices;
    }

    public void setIsServices(String isServices) {
        this.isServices = isServices;
    }

    public String getRankName() {
        return rankName;
    }

    public void setRankName(String rankName) {
        this.rankName = rankName;
    }
}
