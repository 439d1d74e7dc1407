package api;

import app.api.ConfigManager;

import com.pelverix.base.SupperApplication;

/**
 * The first calls of the app in the background: the server's app configs (secrets, web page
 * addresses) are fetched and kept, so that later requests and pages find them.
 */
public class ApiWarmup {

    public void init() throws Exception {
        ConfigManager.refreshConfigs(SupperApplication.getAppContext());
    }
}
