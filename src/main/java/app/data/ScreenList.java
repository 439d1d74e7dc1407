package app.data;

import java.io.Serializable;

public class ScreenList implements Serializable {

    private static final long serialVersionUID = 1L;


    private String screens;

    public String getScreens() {
        return screens;
    }
}
