/*
 * ORMLite entity stored in table "_font_theme" and keyed by _id. Colors are kept as packed ints,
 * and the background is given as a resource id or a local image path. It is also a Serializable
 * list item.
 */
package com.pelverix.model;

import android.graphics.Color;

import com.core.sdk.ui.adapter.ListItem;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "_font_theme")
public class FontTheme implements ListItem, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * id = true makes _id the table's primary key, so each theme id identifies exactly one row.
     */
    @DatabaseField(id = true, columnName = "_id")
    private String id;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "text_color")
    private int textColor;

    @DatabaseField(columnName = "bg_color")
    private int bgColor;

    @DatabaseField(columnName = "bg_res")
    private int bgRes;

    @DatabaseField(columnName = "bg_local_path")
    private String bgLocalPath;//背景图片路径

    /**
     * ORMLite needs this no-argument constructor to create instances when it reads rows.
     */
    public FontTheme() {
    }

    /**
     * The color strings go through Color.parseColor, so "#FF0000" becomes 0xFFFF0000. An invalid
     * string throws IllegalArgumentException out of this constructor. bgLocalPath is left null.
     */
    public FontTheme(String id, String name, String textColor, int bgRes, String bgColor) {
        super();
        this.id = id;
        this.name = name;
        this.textColor = Color.parseColor(textColor);
        this.bgColor = Color.parseColor(bgColor);
        this.bgRes = bgRes;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getBgColor() {
        return bgColor;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getBgRes() {
        return bgRes;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public String getBgLocalPath() {
        return bgLocalPath;
    }

    public void setBgLocalPath(String bgLocalPath) {
        this.bgLocalPath = bgLocalPath;
    }
}
