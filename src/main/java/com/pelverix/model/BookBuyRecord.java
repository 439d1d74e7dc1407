package com.pelverix.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 整本购买记录: a whole book bought by a user, one row per book and user ("bookId_userId").
 */
@DatabaseTable(tableName = "_bk_extra_info_buy_record")
public class BookBuyRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private String bookId;
    @DatabaseField
    private String userId;

    public void setBookId(String bookId) {
        this.bookId = bookId;
        this.id = bookId + "_" + userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
        this.id = bookId + "_" + userId;
    }
}
