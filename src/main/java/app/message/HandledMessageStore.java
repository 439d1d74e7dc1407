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
 * Read-only view of the same file that MessageListTask writes. Its cache is separate and loaded
 * once.
 */
public class HandledMessageStore {

    private static Map<String, String> handledCache;

    private static String getStorePath() {
        // The version code is part of the file name, so each app version starts with an empty
        // store.
        return PathUtil.getCachePath() + "server_message_handed_" + SettingService.getVersionCode() + ".data";
    }


    private static void loadCache() {
        if (handledCache != null) {
            return;
        }
        // The map is assigned before the file is read, so a read or parse failure leaves it empty
        // until the process restarts.
        handledCache = new LinkedHashMap<>();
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
            handledCache.putAll(localMap);
        }

    }


    public static boolean isHandled(String msgID) {
        loadCache();
        return handledCache.containsKey(msgID);
    }

}
