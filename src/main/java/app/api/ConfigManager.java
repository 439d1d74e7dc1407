package app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.data.UrlInfo;

import com.pelverix.base.SupperApplication;
import com.pelverix.model.ReadConfig;
import com.pelverix.util.AppPreferences;

import commonutil.JsonUtil;
import commonutil.StringUtil;

import java.util.Map;

/**
 * Where the app's addresses and server-given settings come from.
 * <p>
 * The server address is a setting: {@link #setServerUrl} or the system property
 * "pelverix.server.url" (e.g. "http://127.0.0.1:8080"). While it is set, every request of the app
 * goes to that server, whatever host the code names, keeping its path and query. Without it the
 * app uses its own hosts.
 * <p>
 * The app configs (key to text) come from the server's app-config endpoint and are kept in
 * preferences; readLocalConfig reads the kept copy, getConfigString refreshes it first.
 */
public class ConfigManager {

    public static final String KEY_SERVER_URL = "pelverix.server.url";

    private static final String PREFS = "app_configs";
    private static final String DEFAULT_HOST = "www.bookapp.example";

    private static volatile String serverUrl;
    private static volatile String jwtHeader;

    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    /**
     * The configured server, without a trailing slash, or null when none is set.
     */
    public static String getServerUrl() {
        String url = serverUrl != null ? serverUrl : System.getProperty(KEY_SERVER_URL);
        if (StringUtil.isEmpty(url)) {
            return null;
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Sends a url to the configured server: "https://any.host/a/b?c=1" becomes
     * "http://127.0.0.1:8080/a/b?c=1". Unchanged when no server is set or the url is not http.
     */
    public static String resolveUrl(String url) {
        String server = getServerUrl();
        if (server == null || url == null || url.startsWith(server)) {
            return url;
        }
        int schemeEnd = url.indexOf("://");
        if (schemeEnd < 0 || !url.startsWith("http")) {
            return url;
        }
        int pathStart = url.indexOf('/', schemeEnd + 3);
        return server + (pathStart < 0 ? "/" : url.substring(pathStart));
    }

    /**
     * scheme and host of the main site: the configured server, else the app's own host.
     */
    public static String getMainHost() {
        String server = getServerUrl();
        return server != null ? server : ApiClient.getScheme() + DEFAULT_HOST;
    }

    /**
     * Base of the web api paths, the main site's "/GoodBooks/WebApi".
     */
    public static String getWebApiBaseUrl() {
        return getMainHost() + "/GoodBooks/WebApi";
    }

    /**
     * The JWT header part, HS256, built once and reused by every token.
     */
    public static String buildJwtHeader() {
        if (jwtHeader == null) {
            byte[] json = "{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes();
            jwtHeader = Base64.encodeToString(json, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }
        return jwtHeader;
    }

    /**
     * The key tokens are signed with, app config "jwt_secret".
     */
    public static String getJwtSecret() {
        return readLocalConfig(SupperApplication.getAppContext(), "jwt_secret", "YOUR_JWT_SECRET");
    }

    public static String getSalt1() {
        return readLocalConfig(SupperApplication.getAppContext(), "salt1", "YOUR_SALT_1");
    }

    /**
     * The secret the book keys travel encrypted with, app config "key_secret".
     */
    public static String getKeySecret() {
        return readLocalConfig(SupperApplication.getAppContext(), "key_secret", "YOUR_KEY_SECRET");
    }

    public static String getSalt2() {
        return readLocalConfig(SupperApplication.getAppContext(), "salt2", "YOUR_SALT_2");
    }

    /**
     * The web page addresses, from app config "url_info" as JSON; null when none was received.
     */
    public static UrlInfo getUrlInfo() {
        String json = readLocalConfig(SupperApplication.getAppContext(), "url_info");
        if (StringUtil.isEmpty(json)) {
            return null;
        }
        try {
            return JsonUtil.getGson().fromJson(json, UrlInfo.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The reading tab's page settings kept by AppPreferences.
     */
    public static ReadConfig getReadConfig() {
        return AppPreferences.getReadConfig();
    }

    /**
     * The kept value of an app config, or null.
     */
    public static String readLocalConfig(Context context, String key) {
        return readLocalConfig(context, key, null);
    }

    private static String readLocalConfig(Context context, String key, String def) {
        if (context == null) {
            return def;
        }
        return prefs(context).getString(key, def);
    }

    /**
     * Fetches the app configs from the server, keeps them and returns the value of key.
     */
    public static String getConfigString(Context context, String key) throws Exception {
        refreshConfigs(context);
        return readLocalConfig(context, key);
    }

    /**
     * Fetches the app configs from the server and keeps them.
     */
    public static void refreshConfigs(Context context) throws Exception {
        saveConfigs(context, UserService.getInstance().getAppConfigs());
    }

    static void saveConfigs(Context context, Map<String, String> configs) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (Map.Entry<String, String> e : configs.entrySet()) {
            editor.putString(e.getKey(), e.getValue());
        }
        editor.commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
