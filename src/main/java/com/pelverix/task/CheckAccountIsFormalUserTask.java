/*
 * Builds an invite page URL for the logged-in user, with device details and an encrypted user id
 * in its query. It then asks UserService to turn that URL into a share URL. It throws when no user
 * info is stored. If the share call fails, the long URL built here is returned instead.
 */
package com.pelverix.task;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.ScrollView;
import android.text.TextUtils;

import app.api.ApiClient;
import app.api.UserService;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.UserInfo2;
import com.pelverix.service.SettingService;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.CryptoUtils;

import java.util.Set;
import java.util.TreeMap;

public class CheckAccountIsFormalUserTask extends BaseRoboAsyncTask {

    @Inject
    UserService appService;

    public CheckAccountIsFormalUserTask(Context context) {
        super(context);
    }

    /**
     * Parameters go out in TreeMap key order, where uppercase sorts first: Idfa, appID, deviceID,
     * deviceType, productID, userID. The first one gets '?' unless the URL already has a query,
     * and the rest get '&'.
     */
    private String appendParams(String url, TreeMap<String, String> params) {
        StringBuilder urlSb = new StringBuilder(url);
        if (params != null && params.size() > 0) {
            String query = Uri.parse(url).getQuery();
            boolean hasParams = query == null || query.trim().length() <= 0 ? false : true;
            Set<String> keys = params.keySet();
            for (String key : keys) {
                if (hasParams) {
                    urlSb.append("&");
                } else {
                    urlSb.append("?");
                    hasParams = true;
                }
                String value = params.get(key);
                // A key with an empty value is left out, but its separator has already been
                // written.
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                // the user id is already encrypted and is appended as it is
                if (!key.equals("userID")) {
                    value = Uri.encode(value);
                }
                urlSb.append(key + "=" + value);
            }
        }
        return urlSb.toString();
    }

    protected String getInviteUrl() throws Exception {
        String inviteUrl = null;

        UserInfo2 info2 = AppPreferences.getUserInfo();

        if (info2 == null) {
            throw new Exception("请先登录!");
        }

        String path = "/GoodBooks/InvaildUser/newIndex.html";

        String url = ApiClient.toMainUrl(path);

        // The encrypted id is trimmed before it goes into the map.
        String encodeUserId = CryptoUtils.encryptUserId(info2.getUserID(), ScrollView.k1());

        TreeMap<String, String> params = new TreeMap<String, String>();

        params.put("appID","com.example.reader");
        params.put("deviceID",SettingService.getDeviceID());
        params.put("deviceType","Android");
        params.put("productID","invite");
        // Idfa carries the same device ID as deviceID.
        params.put("Idfa", SettingService.getDeviceID());
        params.put("userID",encodeUserId.trim());


        inviteUrl = appendParams(url, params);

        try {
            inviteUrl = appService.getShareUrl(inviteUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return inviteUrl;
    }

    @Override
    protected Object run() throws Exception {

        return getInviteUrl();
    }
}
