package com.pelverix.model;

import java.io.Serializable;

public class ProgressSyncDate implements Serializable {

    private static final long serialVersionUID = 1L;

    private String lastUpdateDate;
    private String userId;

    public String getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(String lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
