/*
 * Serializable wrapper of one list of BookInfoV2, which the getter returns as held, or null when
 * never assigned.
 */
package app.data;

import com.pelverix.model.BookInfoV2;

import java.io.Serializable;
import java.util.List;

public class InfoList implements Serializable {

    private static final long serialVersionUID = 1L;


    private List<BookInfoV2> infos;

    public List<BookInfoV2> getInfos() {
        return infos;
    }
}
