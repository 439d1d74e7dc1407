/*
 * Picks at most one popup activity per call that has not been shown before, using a JSON map of
 * handled IDs kept in huo_dong_hand.txt under the config path. getActivities fetches the user's
 * activities for the current channel, skips IDs already in the map, records the first unseen one
 * and saves the map before returning it. The static load/save helpers can be used on their own to
 * mark IDs as handled without fetching.
 */
package com.pelverix.task.hotfg;

import commonutil.FileUtil;
import commonutil.JsonUtil;
import commonutil.StringUtil;

import android.content.Context;

import app.api.ApiClient;
import app.api.UserService;

import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.PopupItem;
import com.pelverix.model.UserInfo;
import com.pelverix.util.PathUtil;
import com.pelverix.util.AppPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadBookShelfHuoDongTask extends BaseRoboAsyncTask<List<PopupItem>> {

    @Inject
    UserService api;

    @Override
    protected boolean isOpened() {
        return false;
    }


    public LoadBookShelfHuoDongTask(Context context) {
        super(context);
    }

    @Override
    public List<PopupItem> run() throws Exception {
        return getActivities();
    }


    public List<PopupItem> getActivities() throws Exception {
        UserInfo userInfo = AppPreferences.getUserInfo();

        String userID = userInfo != null ? userInfo.getUserID() : "";

        // A missing user or empty user ID returns null, which differs from the empty list returned
        // when the server gives nothing new.
        if (StringUtil.isEmpty(userID)) {
            return null;
        }

        List<PopupItem> resultLst = api.getDialogActivities(userID, ApiClient.getChannelId(getContext()));

        Map<String, String> handMap = loadHandledMap();

        List<PopupItem> popupItems = new ArrayList<>();

        if (resultLst != null && resultLst.size() > 0) {
            boolean needSave = false;
            // Only the first unseen item is taken, and the loop breaks after it. For example, with
            // server items [A, B, C] and A already handled, B is returned and stored. The next
            // call returns C, and the call after that returns an empty list.
            for (PopupItem curr : resultLst) {
                if (handMap.containsKey(curr.getId())) {
                    continue;
                }
                handMap.put(curr.getId(), "-");
                popupItems.add(curr);
                needSave = true;
                break;
            }
            if (needSave) {
                saveHandledMap(null, handMap);
            }

            return popupItems;
        } else {
            return popupItems;
        }

    }

    /**
     * Missing, empty or unparseable files all yield a new empty map, so callers never receive
     * null.
     */
    public static Map<String, String> loadHandledMap() {
        String saveFilePath = PathUtil.getConfPath() + "huo_dong_hand.txt";
        Map<String, String> mapResult;
        try {
            String fileText = FileUtil.getTextByFilePath(saveFilePath);
            if (StringUtil.isNotEmpty(fileText)) {
                mapResult = JsonUtil.getGson().fromJson(fileText, new TypeToken<Map<String, String>>() {
                }.getType());
            } else {
                mapResult = null;
            }
            if (mapResult != null) {
                return mapResult;
            } else {
                return new HashMap<>();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new HashMap<>();
        }
    }

    /**
     * Merges addHandIds into the given map, loading the map from file when null is passed, and
     * skips IDs already present. It then rewrites the whole file as JSON, and a failed write is
     * only printed.
     */
    public static void saveHandledMap(List<String> addHandIds, Map<String, String> oldHandId) {
        String saveFilePath = PathUtil.getConfPath() + "huo_dong_hand.txt";
        if (oldHandId == null) {
            oldHandId = loadHandledMap();
        }
        try {

            if (addHandIds != null && addHandIds.size() > 0) {
                for (String curr : addHandIds) {
                    if (oldHandId.containsKey(curr)) {
                        continue;
                    }
                    oldHandId.put(curr, "-");
                }
            }

            FileUtil.saveTextToFilePath(saveFilePath, JsonUtil.getGson().toJson(oldHandId));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
