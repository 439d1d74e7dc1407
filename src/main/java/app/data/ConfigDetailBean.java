/*
 * Serializable holder of a string-to-string configuration map; the getter hands back the map field
 * itself, or null when never assigned.
 */
package app.data;

import java.util.Map;
import java.io.Serializable;

public class ConfigDetailBean implements Serializable {

    private static final long serialVersionUID = 1L;


    private Map<String, String> configDetail;

    public Map<String, String> getConfigDetail() {
        return configDetail;
    }
}
