package config;

import android.content.Context;

/**
 * A runtime answer to which app type this build runs as, asked before the app_type resource.
 */
public interface AppTypeProvider {
    int getAppType(Context context);
}
