package commonutil;

import com.google.gson.Gson;

/**
 * The one Gson instance the app parses and writes JSON with.
 */
public class JsonUtil {

    private static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }
}
