package com.pelverix.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 短篇阅读记录: an essay of the feed that the user has opened, one row per essay id.
 */
@DatabaseTable(tableName = "_short_essay_read_record")
public class ReadRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(id = true)
    private String id;

    public ReadRecord() {
    }

    public ReadRecord(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
