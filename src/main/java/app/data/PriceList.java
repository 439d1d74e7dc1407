/*
 * Serializable wrapper of one list of PriceItem, which the getter returns as held, null when never
 * assigned.
 */
package app.data;

import com.pelverix.model.PriceItem;

import java.io.Serializable;
import java.util.List;

public class PriceList implements Serializable {

    private static final long serialVersionUID = 1L;


    private List<PriceItem> prcs;

    public List<PriceItem> getPrcs() {
        return prcs;
    }
}
