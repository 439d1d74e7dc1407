/*
 * Serializable wrapper of one list of SettingItem, which the getter returns as held, or null when
 * never assigned.
 */
package app.data;

import com.pelverix.model.SettingItem;

import java.io.Serializable;
import java.util.List;

public class FontList implements Serializable {

    private static final long serialVersionUID = 1L;


    private List<SettingItem> fonts;

    public List<SettingItem> getFonts() {
        return fonts;
    }
}
