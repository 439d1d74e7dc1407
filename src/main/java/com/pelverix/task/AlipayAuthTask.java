package com.pelverix.task;

import android.app.Activity;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.soltebex.pay.PayUtil;
import com.soltebex.pay.SXPay;

import java.util.Map;

import app.api.UserService;
import commonutil.StringUtil;

/**
 * Asks Alipay to authorise this app for the user: the server signs the auth request and the
 * Alipay SDK answers it. The result is Alipay's answer, or null when it gives none.
 */
public class AlipayAuthTask extends BaseRoboAsyncTask<Map<String, String>> {

    @Inject
    UserService userService;

    private final Activity activity;

    public AlipayAuthTask(Context context, Activity activity) {
        super(context);
        this.activity = activity;
    }

    @Override
    protected Map<String, String> run() throws Exception {
        String authInfo = userService.getAlipayPassCode();
        if (StringUtil.isEmpty(authInfo)) {
            throw new Exception("授权信息获取失败");
        }
        SXPay pay = PayUtil.getSXPayByZFB(activity);
        if (pay == null) {
            throw new Exception("暂未支持支付宝授权");
        }
        return (Map<String, String>) pay.auth(authInfo);
    }
}
