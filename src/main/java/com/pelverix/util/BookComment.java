package com.pelverix.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Book ids for the book-info request: trimmed, without empty ones and repeats, joined by "," in
 * groups of at most GROUP_SIZE, one request per group.
 */
public class BookComment {

    public static final int GROUP_SIZE = 50;

    public static List<String> normalizeIds(List<String> ids) {
        Set<String> unique = new LinkedHashSet<String>();
        for (String id : ids) {
            if (id != null && id.trim().length() > 0) {
                unique.add(id.trim());
            }
        }
        List<String> groups = new ArrayList<String>();
        StringBuilder group = new StringBuilder();
        int count = 0;
        for (String id : unique) {
            if (count == GROUP_SIZE) {
                groups.add(group.toString());
                group.setLength(0);
                count = 0;
            }
            if (count > 0) {
                group.append(",");
            }
            group.append(id);
            count++;
        }
        if (count > 0) {
            groups.add(group.toString());
        }
        return groups;
    }
}
