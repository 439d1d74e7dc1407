package com.pelverix.util;

import com.pelverix.model.MessageItem;

import java.util.Comparator;

import commonutil.StringUtil;

/**
 * 时间排序
 */
public class DateTimeComparator implements Comparator{

    public int compare(Object obj1, Object obj2) {

        MessageItem item1=(MessageItem)obj1;
        MessageItem item2=(MessageItem)obj2;
        return compareDateTime(item1,item2);

    }


    /**
     * Sorts newest first by plain string order of the date-time, which matches time order only
     * when the strings sort chronologically. A null item or empty time sorts after the others.
     */
    public int compareDateTime(MessageItem item1,MessageItem item2) {

        if (item1 == null) {
            return item2 == null ? 0 : 1;
        }
        if (item2 == null) {
            return -1;
        }
        if (StringUtil.isEmpty(item1.getDateTime())) {
            return StringUtil.isEmpty(item2.getDateTime()) ? 0 : 1;
        }
        if (StringUtil.isEmpty(item2.getDateTime())) {
            return -1;
        }
        return item2.getDateTime().compareTo(item1.getDateTime());

    }

}
