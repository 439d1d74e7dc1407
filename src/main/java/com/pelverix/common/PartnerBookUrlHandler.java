package com.pelverix.common;

import commonutil.JsonUtil;
import commonutil.StringUtil;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.pelverix.activity.BookListActivity;

import java.util.Map;

public class PartnerBookUrlHandler implements UrlHandler {
    @Override
    public boolean handUrl(WebView view, String urlToParse, Activity act, Map<String, String> params) {
        if (!urlToParse.startsWith("protocol://partnerbook")) {
            return false;
        }
        Uri uri = Uri.parse(urlToParse);
        String jsonData = uri.getQueryParameter("jsondata");
        if (StringUtil.isEmpty(jsonData)) return false;
        Map<String, String> data = null;
        try {
            data = JsonUtil.getGson().fromJson(jsonData, new TypeToken<Map<String, String>>() {
            }.getType());
        } catch (JsonSyntaxException e) {
            // A parse failure is only printed; data stays null and the check below rejects the
            // link.
            e.printStackTrace();
        }
        if (data == null || data.size() == 0) return false;
        String partnerId = data.get("partnerid");
        if (StringUtil.isEmpty(partnerId)) {
            return false;
        }
        // An empty string is passed as the third argument next to the partner id.
        act.startActivity(com.pelverix.activity.BookListActivity.partnerIntent(act, partnerId, ""));
        return true;
    }
}
