/*
 * Serializable holder of one list of PopupItem, which the getter returns as held, or null when
 * never assigned.
 */
package app.data;

import com.pelverix.model.PopupItem;

import java.io.Serializable;
import java.util.List;

public class ActivityList implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<PopupItem> acivities;

    public List<PopupItem> getAcivities() {
        return acivities;
    }
}
