package com.pelverix.common;

import com.pelverix.util.ToastUtil;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public class WechatUrlHandler implements UrlHandler {
    @Override
    public boolean handUrl(WebView view, String urlToParse, Activity act, Map<String, String> params) {
        if(urlToParse.startsWith("protocol://wechat")){
            UMShareAPI mShareAPI=UMShareAPI.get(act);
            if (!mShareAPI.isInstall(act, SHARE_MEDIA.WEIXIN)){
                ToastUtil.show(act,"请先安装微信客户端!");
                return true;
            }
            ClipboardManager cmb = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setText("示例阅读");
            ToastUtil.show(act,"已复制示例阅读,进入微信粘贴进行搜索");
            Intent intent = new Intent();
            ComponentName cmp = new ComponentName("com.tencent.mm","com.tencent.mm.ui.LauncherUI");
            intent.setAction(Intent.ACTION_VIEW);
            // NEW_TASK starts the other app in its own task instead of stacking it on this app's.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(cmp);
            act.startActivity(intent);
            return true;
        }
        return false;
    }
}
