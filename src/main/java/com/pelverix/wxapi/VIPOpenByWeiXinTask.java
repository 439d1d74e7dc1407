/*
 * Runs one WeChat payment for a VIP package on the account the base task hands to run. It gets the
 * pay object from PayUtil, fills the order parameters from the package and the account name, and
 * starts the payment. Only a Map answer counts as paid. After it, syncVIPInfo is called for that
 * account and the map becomes the task's result.
 */
package com.pelverix.wxapi;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;

import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.model.RechargePackage;
import com.pelverix.task.UserLoginTask;
import com.soltebex.pay.PayUtil;
import com.soltebex.pay.SXPay;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens or renews VIP through WeChat Pay. The answer is the pay SDK's result; the VIP state is
 * synced from the server once it is paid.
 */
public class VIPOpenByWeiXinTask extends AccountAuthenticatedTask<Map<String, String>> {

    private final RechargePackage product;
    private final Activity activity;

    public VIPOpenByWeiXinTask(Context context, RechargePackage product) {
        super(context);
        this.product = product;
        this.activity = context instanceof Activity ? (Activity) context : null;
    }

    @Override
    protected Map<String, String> run(Account account) throws Exception {
        SXPay pay = PayUtil.getSXPayByWX(activity);
        if (pay == null) {
            throw new Exception("暂未支持微信支付");
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("UserId", account.name);
        // The product id joins "vip_" with the day count, so a 30-day package gives "vip_30".
        // DayCount carries the same number and PayMoney the package's new price as text.
        params.put("ProductId", "vip_" + product.getDayNum());
        params.put("PayMoney", String.valueOf(product.getNewPrice()));
        params.put("DayCount", String.valueOf(product.getDayNum()));
        params.put("PayChannel", "wxpay");
        Object result = pay.startPay(params);
        // Any other answer, null included, fails the task before syncVIPInfo runs.
        if (!(result instanceof Map)) {
            throw new Exception("支付失败");
        }
        UserLoginTask.syncVIPInfo(account.name, true);
        return (Map<String, String>) result;
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel() {
        return LoginCheckLevel.NORMAL;
    }
}
