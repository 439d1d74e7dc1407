package com.pelverix.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 其他配置: the single row (id 1) of settings kept in the database, such as the shelf sort type.
 */
@DatabaseTable(tableName = "_other_config")
public class OtherConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(id = true)
    private int id = 1;
    @DatabaseField
    private int sortType;

    public static OtherConfig getNewInstace() {
        return new OtherConfig();
    }

    public int getSortType() {
        return sortType;
    }
}
