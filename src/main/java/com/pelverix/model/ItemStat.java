/*
 * Serializable stat label built from a tab name, a tag name and a source code, from. Only tagName
 * can be both set and read; tabName and from can only be set.
 */
package com.pelverix.model;

import java.io.Serializable;

public class ItemStat implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tabName;

    private String tagName;

    private int from;

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    /**
     * When from is 2 the tag gets a "dg_" prefix, so "new" becomes "dg_new"; any other value
     * returns the tag unchanged. isDG tests the same condition.
     */
    public String getSendFromTitle(){
        if(from==2){
            return "dg_"+tagName;
        }
        return tagName;
    }

    public boolean isDG(){
        return from ==2;
    }
}
