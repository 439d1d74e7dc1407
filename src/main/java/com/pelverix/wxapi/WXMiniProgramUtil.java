package com.pelverix.wxapi;

import android.content.Context;

import com.sx.wxpay.WXConstants;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Opens a WeChat mini program; DroidUtil.launchWechatMiniProgram calls it by name.
 */
public class WXMiniProgramUtil {

    /**
     * @param type the mini program's version: "1" test, "2" preview, anything else the release
     */
    public static void launchWXMiniProgram(Context context, String userName, String path, String type) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, WXConstants.APP_ID(context));
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;
        req.path = path;
        if ("1".equals(type)) {
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST;
        } else if ("2".equals(type)) {
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;
        } else {
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        }
        api.sendReq(req);
    }
}
