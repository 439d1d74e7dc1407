package com.pelverix.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 进度同步时间: when the reading progress of a user was last uploaded, one row per user id.
 */
@DatabaseTable(tableName = "_ProgressSyncDate")
public class ProgressSyncDate implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField
    private String lastUpdateDate;
    @DatabaseField(id = true, columnName = "_id")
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
