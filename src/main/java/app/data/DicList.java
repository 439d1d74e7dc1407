/*
 * Serializable wrapper of one list of BookNumInfo, which the getter returns as held, or null when
 * never assigned.
 */
package app.data;

import com.pelverix.model.BookNumInfo;

import java.util.List;

import java.io.Serializable;

public class DicList implements Serializable {

    private static final long serialVersionUID = 1L;


    private List<BookNumInfo> dics;

    public List<BookNumInfo> getDics() {
        return dics;
    }
}
