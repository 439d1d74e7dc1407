/*
 * Loads the user's server messages and keeps a file-backed record of which messages were handled.
 * loadMessages uses the logged-in user's ID, falling back to the device ID. It fetches two message
 * lists, merges and sorts them, and can also check for new IM messages, storing the answer for
 * hasUnread. The static part keeps handled marks in a map that is read once from a JSON file named
 * per app version. It rewrites the whole file on every markHandled.
 */
package app.message;

import commonutil.FileUtil;
import commonutil.JsonUtil;
import commonutil.StringUtil;

import android.content.Context;

import app.api.UserService;

import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.FeatureFlags;
import com.pelverix.model.MessageItem;
import com.pelverix.model.UserInfo2;
import com.pelverix.service.SettingService;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DateTimeComparator;
import com.pelverix.util.PathUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MessageListTask extends BaseRoboAsyncTask {

    private boolean includeIm;

    @Inject
    UserService userService;

    /**
     * This constructor leaves includeIm false, so no IM check is made.
     */
    protected MessageListTask(Context context) {
        super(context);
    }

    public MessageListTask(Context context, boolean includeIm) {
        super(context);
        this.includeIm = includeIm;
    }

    @Override
    protected Object run() throws Exception {
        return loadMessages();
    }

    protected List<MessageItem> loadMessages() throws Exception {
        String userId = SettingService.getDeviceID();

        UserInfo2 userInfo= AppPreferences.getUserInfo();

        if(userInfo!=null&& StringUtil.isNotEmpty(userInfo.getUserID())){
            userId=userInfo.getUserID();
        }

        // A failed fetch is logged and counts as empty, so the other list can still be returned.
        List<MessageItem> collectionTips = null;
        try {
            collectionTips = userService.getMessageListC(userId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<MessageItem> uploadTips = null;
        try {
            uploadTips = userService.getMessageListU(userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<MessageItem> list = new ArrayList<>();

        if (collectionTips != null && collectionTips.size() > 0) {
            list.addAll(collectionTips);
        }

        if (uploadTips != null && uploadTips.size() > 0) {
            list.addAll(uploadTips);
        }

        if (list.size() != 0) {
            Collections.sort(list, new DateTimeComparator());
        }

        // unreadFlag stays false when includeIm is off, the feature flag is off, or the check
        // throws.
        if (includeIm && FeatureFlags.im_is_opened()) {
            try {
                unreadFlag = this.userService.checkNewImMsg();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * Same file as HandledMessageStore but a separate cache. HandledMessageStore rereads the file
     * on each lookup, so it sees the marks made here.
     */
    private static Map<String, String> handledCache;

    private static String getStorePath() {
        return PathUtil.getCachePath() + "server_message_handed_" + SettingService.getVersionCode() + ".data";
    }

    private static void loadHandledCache() {
        // The map is read from the file only on the first call; after that, every lookup and mark
        // uses memory.
        if (handledCache != null) {
            return;
        }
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
        // A missing, empty or unparsable file leaves the map empty, and the next markHandled
        // overwrites the file with only the in-memory marks.
        if (localMap.size() > 0) {
            handledCache.putAll(localMap);
        }
    }

    public static void markHandled(String msgID, String status) {
        loadHandledCache();
        // Joined IDs are marked one by one: "a:::b" stores keys "a" and "b", so isHandled("a:::b")
        // is still false afterwards.
        if(msgID.contains(":::")){
            String[] itemIdArr= msgID.split(":::");
            for(String s:itemIdArr){
                handledCache.put(s, status);
            }
        }else {
            handledCache.put(msgID, status);
        }
        try {
            // The whole map is serialized on each mark; if saving fails, the mark lives only in
            // memory until the process ends.
            String json = JsonUtil.getGson().toJson(handledCache);
            FileUtil.saveTextToFilePath(getStorePath(), json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isHandled(String msgID) {
        loadHandledCache();
        return handledCache.containsKey(msgID);
    }

    public static boolean isRead(String msgID) {
        loadHandledCache();
        // The status strings "readed" and "delete" are compared ignoring case, and any other
        // status counts as neither read nor deleted.
        return handledCache.containsKey(msgID) && handledCache.get(msgID).equalsIgnoreCase("readed");
    }

    public static boolean isDeleted(String msgID) {
        loadHandledCache();
        return handledCache.containsKey(msgID) && handledCache.get(msgID).equalsIgnoreCase("delete");
    }

    private boolean unreadFlag;

    public boolean hasUnread() {
        return unreadFlag;
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
