package com.pelverix.common;

import commonutil.JsonUtil;
import commonutil.StringUtil;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.pelverix.activity.R1Activity;
import com.pelverix.pay.PayChannel;

import java.util.Map;

public class RechargeUrlHandler implements UrlHandler {
    @Override
    public boolean handUrl(WebView view, String urlToParse, Activity act, Map<String, String> params) {
        if (!urlToParse.startsWith("protocol://recharge")) {
            return false;
        }
        Uri uri = Uri.parse(urlToParse);
        // getQueryParameter returns the percent-decoded value, e.g. jsondata=%7B%7D reads as {},
        // an empty object that is rejected below.
        String jsonData = uri.getQueryParameter("jsondata");
        if (StringUtil.isEmpty(jsonData)) return false;
        Map<String, String> data = null;
        try {
            data = JsonUtil.getGson().fromJson(jsonData, new TypeToken<Map<String, String>>() {
            }.getType());
        } catch (JsonSyntaxException e) {
            data = null;
        }
        if (data == null || data.size() == 0) {
            return false;
        }
        String payWay = data.get("payway");
        if (StringUtil.isEmpty(payWay)) {
            payWay = PayChannel.alipay.name();
        }
        PayChannel channel = null;
        for (PayChannel payChannel : PayChannel.values()) {
            if (payChannel.name().equalsIgnoreCase(payWay)) {
                channel = payChannel;
                break;
            }
        }
        if (channel == null) {
            channel = PayChannel.alipay;
        }
        act.startActivity(R1Activity.createIntent(act, "H5"));
        return true;
    }
}
