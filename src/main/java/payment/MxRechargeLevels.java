package payment;

import java.io.Serializable;

public class MxRechargeLevels implements Serializable {

    private static final long serialVersionUID = 1L;


    private String levels;

    public String getLevels() {
        return levels;
    }
}
