/*
 * Serializable wrapper of one list of ScreenInfo, which the getter returns as held, or null when
 * never assigned.
 */
package app.data;

import com.pelverix.model.ScreenInfo;

import java.util.List;

import java.io.Serializable;

public class ScreenList implements Serializable {

    private static final long serialVersionUID = 1L;


    private List<ScreenInfo> screens;

    public List<ScreenInfo> getScreens() {
        return screens;
    }
}
