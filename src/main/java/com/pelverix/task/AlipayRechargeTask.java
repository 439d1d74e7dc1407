/*
 * Starts an Alipay VIP purchase for one recharge item and, on one specific result code, refreshes
 * the user's VIP state. pay collects device, user and product fields into a map and sends it as
 * JSON through the order helper in com.pelverix.pay. It swaps in the app's own notify URL, signs
 * the resulting query string and appends the URL-encoded signature with sign_type RSA. The signed
 * order goes to the payment SDK obtained for the activity, and the SDK's raw result string becomes
 * the task result.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.app.Activity;

import app.api.ApiClient;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.UserInfo;
import com.pelverix.model.VipRechargeItem;
import com.pelverix.service.SettingService;
import com.soltebex.pay.PayUtil;
import com.soltebex.pay.SXPay;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import commonutil.JsonUtil;
import commonutil.StringUtil;
import enums.UserType;

public class AlipayRechargeTask extends AccountAuthenticatedTask {

    VipRechargeItem product;

    /**
     * Stays null unless the SDK returns a non-null object, and the check below rejects both null
     * and empty values.
     */
    private String payResult = null;
    private Activity activity;

    public AlipayRechargeTask(Activity c, VipRechargeItem p) {
        super(c);
        activity = c;
        this.product = p;
    }

    @Override
    protected Object run(Account account) throws Exception {
        return pay(account);
    }

    protected String pay(Account account) throws Exception {
        // A new order number is generated on every call, and getRetryCount returns 0, so one run
        // corresponds to one order.
        String orderNo = com.pelverix.pay.AlipayRechargeTask.generateOrderNo();
        String productName = "购买VIP服务(" + product.getDayNum() + "天)";
        Map<String, String> params = new HashMap<String, String>();
        params.put("Idfa", SettingService.getDeviceID());
        String userAuthorized = "";
        // With no account, the user ID stays an empty string, and that empty string is used for
        // the DAO lookup and the UserId field.
        if (account != null) {
            userAuthorized = account.name;
        }
        UserInfo userInfo = userDao.getUser(userAuthorized);
        String userInfoType;
        // A missing local user or a temp user is reported as "temp"; any other user is reported as
        // "bind".
        if (userInfo == null || userInfo.isTempUser()) {
            userInfoType = UserType.temp.name();
        } else {
            userInfoType = UserType.bind.name();
        }
        params.put("UserType", userInfoType);
        params.put("Idfv", SettingService.getDeviceID());
        params.put("UserId", userAuthorized);
        params.put("Gold", String.valueOf(product.getGoldNum()));
        params.put("DeviceId", SettingService.getDeviceID());
        params.put("DeviceType", "Android");
        params.put("ProductId", "vip_" + product.getDayNum());
        params.put("PayMoney", String.valueOf(product.getNewPrice()));
        params.put("DayCount", String.valueOf(product.getDayNum()));
        params.put("PayChannel", "alipay");
        params.put("packageName", getContext().getPackageName());
        params.put("versionCode", SettingService.getVersionCode() + "");
        params.put("channelName", SupperApplication.getChannelName());
        Map<String, String> params2 = com.pelverix.pay.AlipayRechargeTask.buildPayParams(productName, JsonUtil.getGson().toJson(params), String.valueOf(product.getNewPrice()), orderNo);
        if (params2.containsKey("notify_url")) {
            params2.remove("notify_url");
        }
        // Any notify URL the helper set is replaced, so the payment callback targets the app's
        // /Api/User/AlipayBuyVip endpoint.
        params2.put("notify_url", ApiClient.toMainUrl("/Api/User/AlipayBuyVip"));
        String orderInfo = com.pelverix.pay.AlipayRechargeTask.toQueryString(params2);
        String signString = com.pelverix.pay.AlipayRechargeTask.signPayParams(orderInfo);
        String sign = "";
        try {
            sign = URLEncoder.encode(signString, "UTF-8");
        } catch (Exception e) {
            throw new Exception("编码出错");
        }
        // The signature is appended after signing, so it is not part of the signed text; both the
        // sign and sign_type values are wrapped in double quotes.
        orderInfo = orderInfo + "&sign=\"" + sign + "\"&sign_type=\"RSA\"";
        SXPay pay = null;
        try {
            pay = PayUtil.getSXPayByZFB(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Failing to get the SDK and getting no SDK both end here with the same error.
        if (pay == null) {
            throw new Exception("暂未支持支付宝充值");
        }
        Object rStr = pay.startPay(orderInfo);
        if (rStr != null) {
            payResult = rStr.toString();
        }
        // A null or empty SDK result becomes a failure exception, so the caller never receives an
        // empty result.
        if (StringUtil.isEmpty(payResult)) {
            throw new Exception("支付失败");
        }
        // Only the exact string "9000" triggers the VIP sync for the user ID used in the order;
        // any other non-empty code is returned unchanged.
        if ("9000".equals(payResult)) {
            UserLoginTask.syncVIPInfo(userAuthorized, true);
        }
        return payResult;
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel() {
        return LoginCheckLevel.NORMAL;
    }

    public VipRechargeItem getProduct() {
        return product;
    }


    @Override
    protected int getRetryCount() {
        return 0;
    }
}
