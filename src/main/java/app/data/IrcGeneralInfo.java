package app.data;

import java.io.Serializable;

public class IrcGeneralInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String defaultValue;

    public String getDefault() {
        return defaultValue;
    }
}
