package app.data;

import java.io.Serializable;

/**
 * 通用配置 of the server, kept as it came in AppPreferences.
 */
public class IrcGeneralInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The configuration used when none is stored.
     */
    public static IrcGeneralInfo getDefault() {
        return new IrcGeneralInfo();
    }
}
