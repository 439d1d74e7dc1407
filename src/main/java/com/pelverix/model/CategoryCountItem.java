/*
 * List-row model pairing a CategoryCard with a count, a row kind from the nested DataType enum,
 * and two flags for drawing a bottom and a top divider line. Everything is set at once through the
 * full constructor. Afterwards only the count and the bottom-line flag can be changed.
 */
package com.pelverix.model;

import com.core.sdk.ui.adapter.ListItem;
import java.io.Serializable;

public class CategoryCountItem implements ListItem, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Defaults to normal so an instance made with the no-arg constructor still reports a row kind.
     */
    private DataType dataType=DataType.normal;

    public CategoryCountItem() {
    }

    public CategoryCountItem(int count, CategoryCard category, DataType dataType,boolean isShowLine, boolean isShowTopLine) {
        this.count = count;
        this.category = category;
        this.dataType = dataType;
        this.isShowLine = isShowLine;
        this.isShowTopLine = isShowTopLine;
    }

    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    private CategoryCard category;

    public CategoryCard getCategory() {
        return category;
    }

    private boolean isShowLine;

    public boolean isShowLine() {
        return isShowLine;
    }

    public void setIsShowLine(boolean isShowLine) {
        this.isShowLine = isShowLine;
    }


    /**
     * Has no setter, so it can only be given a value through the full constructor.
     */
    private boolean isShowTopLine;

    public boolean isShowTopLine() {
        return isShowTopLine;
    }

    public DataType getDataType() {
        return dataType;
    }

    /**
     * Three row kinds: ordinary category rows, upload rows and an all-categories row.
     */
    public enum DataType{
        normal,
        upload,
        all
    }
}
