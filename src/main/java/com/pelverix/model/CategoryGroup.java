/*
 * Serializable list item for a named group of categories with an optional banner of items; values
 * come from deserialization, as there are no setters.
 */
package com.pelverix.model;

import com.core.sdk.ui.adapter.ListItem;

import java.io.Serializable;
import java.util.List;

public class CategoryGroup implements ListItem, Serializable {

    private String id;

    private String name;

    private List<Category> cats;

    private BannerData banner;

    public String getName() {
        return name;
    }

    public BannerData getBanner() {
        return banner;
    }

    public List<Category> getCats() {
        return cats;
    }

    /**
     * Parses the string id; any failure, including a null or non-numeric id, returns 2. For
     * example, "5" gives 5 and "abc" gives 2.
     */
    public int getHobbyIdByTypename() {
        int hobbyId = 2;
        try {
            hobbyId = Integer.parseInt(this.id);
        } catch (Exception e) {
            // ignored
        }
        return hobbyId;
    }

    public static class BannerData {
        private List<BannerItem2> items;

        public List<BannerItem2> getItems() {
            return items;
        }
    }
}
