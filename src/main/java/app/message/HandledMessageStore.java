package app.message;

import commonutil.FileUtil;
import commonutil.JsonUtil;
import commonutil.StringUtil;

import com.google.gson.reflect.TypeToken;
import com.pelverix.service.SettingService;
import com.pelverix.util.PathUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Read-only view of the same file that MessageListTask writes. Its cache is separate and reloaded
 * on each lookup.
 */
public class HandledMessageStore {

    private static Map<String, String> handledCache;

    private static String getStorePath() {
        // The version code is part of the file name, so each app version starts with an empty
        // store.
        return PathUtil.getCachePath() + "server_message_handed_" + SettingService.getVersionCode() + ".data";
    }


    private static void loadCache() {
        // The file is read on every call, so entries written by MessageListTask are seen; a read or
        // parse failure leaves the cache empty until the next call.
        Map<String, String> freshCache = new LinkedHashMap<>();
        Map<String, String> localMap = new HashMap<>();
        try {
            String json = FileUtil.getTextByFilePath(getStorePath());
            if (StringUtil.isNotEmpty(json)) {

                localMap = JsonUtil.getGson().fromJson(json, new TypeToken<Map<String, String>>() {
                }.getType());

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (localMap.size() > 0) {
            freshCache.putAll(localMap);
        }
        handledCache = freshCache;

    }


    public static boolean isHandled(String msgID) {
        loadCache();
        return handledCache.containsKey(msgID);
    }

}
