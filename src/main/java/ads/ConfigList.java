/*
 * Holds an untyped list of config objects, so callers must cast each element.
 */
package ads;

import java.io.Serializable;
import java.util.List;

/**
 * 配置列表
 *
 */
public class ConfigList implements Serializable
{
    private static final long serialVersionUID = 1L;

    private List<Object> configs;

    public List<Object> getConfigs()
    {
        return configs;
    }

}
