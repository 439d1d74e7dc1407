package com.pelverix.common;

import commonutil.JsonUtil;
import commonutil.StringUtil;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.WebView;

import com.google.gson.reflect.TypeToken;
import com.pelverix.R;
import com.pelverix.activity.ShareHelper;

import java.util.Map;

import org.json.JSONObject;

public class ShareUrlHandler implements UrlHandler {
    @Override
    public boolean handUrl(WebView view, String urlToParse, Activity act, Map<String, String> params) {
        if (!urlToParse.startsWith("protocol://share")) return false;
        try {
            String decodeStr = Uri.decode(urlToParse);
            int index = decodeStr.indexOf("{");
            // With no { in the decoded link indexOf gives -1 and substring throws, which sends
            // control to the fallback; that fails the same way, so the link returns false.
            String jsonStr = decodeStr.substring(index);
            Map<String, String> paramHps = JsonUtil.getGson()
                    .fromJson(jsonStr, new TypeToken<Map<String, String>>() {
                    }.getType());
            if (paramHps == null || paramHps.size() == 0) return false;
            String desc = paramHps.get("desc");
            String coin = paramHps.get("coin");
            String title = paramHps.get("title");
            // A coin entry or an empty title leaves the link unclaimed, and false is returned
            // without trying the fallback.
            if (StringUtil.isNotEmpty(title) && StringUtil.isEmpty(coin)) {
                ShareHelper shareHelper = new ShareHelper(act);
                shareHelper.setShareTitle(title);
                shareHelper.setShareContentWithBitmap(desc, ShareHelper.getAppShareUrl(), BitmapFactory.decodeResource(act.getResources(), R.drawable.app_icon_shuxiang));
                shareHelper.showShareDialog();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return handException(urlToParse, act);
        }
        return false;
    }

    private boolean handException(String urlToParse, Activity act) {
        try {
            String decodeStr = Uri.decode(urlToParse);
            int index = decodeStr.indexOf("{");
            String jsonStr = decodeStr.substring(index);
            JSONObject object = new JSONObject(jsonStr);
            // getString throws JSONException when a key is missing, so a link lacking title or
            // desc returns false here.
            String title = object.getString("title");
            String desc = object.getString("desc");
            ShareHelper shareHelper = new ShareHelper(act);
            shareHelper.setShareTitle(title);
            shareHelper.setShareContentWithBitmap(desc, ShareHelper.getAppShareUrl(), BitmapFactory.decodeResource(act.getResources(), R.drawable.app_icon_shuxiang));
            shareHelper.showShareDialog();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
