/*
 * Pairs a list of BookSummary items with a nested Summary that describes the list. Both are
 * read-only and null unless filled from outside.
 */
package com.pelverix.model;

import java.util.List;
import app.bookmodel.BookSummary;
import java.io.Serializable;

public class SpecialBookDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<BookSummary> items;
    /**
     * Declared with the qualified name SpecialBookDetail.Summary, the static nested class below,
     * which holds no reference to an outer instance.
     */
    private SpecialBookDetail.Summary summary;

    public List<BookSummary> getItems() {
        return items;
    }

    public SpecialBookDetail.Summary getSummary() {
        return summary;
    }

    /**
     * 书单概要: the list's name, description and picture, who made it and when, and how many
     * users collected it.
     */
    public static class Summary implements Serializable {

        private static final long serialVersionUID = 1L;

        private String name;
        private String desc;
        private String img;
        /**
         * createDate stays a raw string and is never parsed here.
         */
        private String createDate;
        private String userID;
        private String nickName;
        private String icon;
        /**
         * num is the only int in Summary and defaults to 0 when absent.
         */
        private int num;

        public String getName() {
            return name;
        }

        public String getDesc() {
            return desc;
        }

        public String getImg() {
            return img;
        }

        public String getCreateDate() {
            return createDate;
        }

        public String getUserID() {
            return userID;
        }

        public String getNickName() {
            return nickName;
        }

        public String getIcon() {
            return icon;
        }

        public int getNum() {
            return num;
        }
    }
}
