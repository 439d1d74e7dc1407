/*
 * Runs one Alipay recharge as an account-checked task. pay creates a server order, builds the
 * Alipay order string, signs it and hands it to the SXPay client. buildPayParams keeps the
 * parameters in insertion order, and toQueryString joins them into key="value" pairs. The
 * signature is computed over exactly that string, then URL-encoded and appended with sign_type.
 * The client's result string is stored in payResult and returned, and the server's order id is
 * kept for getOrderId2.
 */
package com.pelverix.pay;

import recharge.RechargeItem;
import payment.PayType;
import enums.UserType;

import android.accounts.Account;
import android.app.Activity;
import android.support.v4.view.ScrollView;

import app.api.ApiClient;
import app.api.UserService;

import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.model.UserInfo2;
import com.pelverix.util.AppPreferences;
import commonutil.JsonUtil;
import commonutil.StringUtil;
import com.soltebex.pay.PayUtil;
import com.soltebex.pay.SXPay;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * 支付宝充值
 */

public class AlipayRechargeTask extends AccountAuthenticatedTask {
    /**
     * The recharge item sent to createMxAppOrder when the server order is created.
     */
    final RechargeItem item;

    @Override
    protected int getRetryCount() {
        return 0;
    }

    private Activity activity;
    private int coinCount;
    private String userId;
    /**
     * Null until pay gets a non-null result from the payment client.
     */
    private String payResult = null;
    private final float price;

    public AlipayRechargeTask(Activity context, RechargeItem item,
                              float price, int coinCount, String userId) {
        super(context);
        this.item = item;
        this.activity = context;
        this.coinCount = coinCount;
        this.userId = userId;
        this.price = price;
    }

    @Override
    protected Object run(Account account) throws Exception {
        return pay(account);
    }

    protected String pay(Account account) throws Exception {
        // The price as String.valueOf prints it, e.g. 6.0f becomes "6.0"; it is used both in the
        // subject and as total_fee.
        String price_ = String.valueOf(this.price);
        String subject = "[墨页阅读]充值" + coinCount + "金币" + ",￥" + price_;
        Map<String, String> userParams = ApiClient.buildUserParams(userId);
        String userParamJson = null;
        String userName = account != null ? account.name : null;
        // The user type stays temp unless a stored user exists for the account and is not a
        // temporary user; with no account the lookup uses a null name.
        UserInfo2 u = userDao.getUser(userName);
        UserType ut = UserType.temp;
        if (u != null && !u.isTempUser()) {
            ut = UserType.bind;
        }
        userParams.put("type", ut.name());
        userParams.put("bookId", getBook_id());
        // The user params, plus type and bookId, are sent as JSON in the order's body field.
        userParamJson = JsonUtil.getGson().toJson(userParams);
        // The server-side order id becomes out_trade_no, and the field also keeps it for
        // getOrderId2.
        orderId = UserService.getInstance().createMxAppOrder(item, PayType.Alipay).getOrderId();
        // 生成预订单
        // 新建预订单
        Map<String, String> alipayParams = buildPayParams(subject, userParamJson, price_,
                orderId);
        String orderParamString = toQueryString(alipayParams);
        // 对预订单做签名，并将签名结果与预订单拼接到一起
        String sign = signPayParams(orderParamString);
        // URL-encoding turns Base64 characters such as +, / and = into percent escapes. If signing
        // returned null, encoding throws, and that also surfaces as 编码出错.
        try {
            sign = URLEncoder.encode(sign, "UTF-8");
        } catch (Exception e) {
            throw new Exception("编码出错");
        }
        // Final form: key="value" pairs, then &sign="…"&sign_type="RSA".
        final String total = orderParamString + "&sign=" + "\"" + sign + "\""
                + "&" + "sign_type=" + "\"RSA\"";
        SXPay sxPay = null;
        try {
            // A failure to get the client is only printed; a null client then ends the task with
            // an exception.
            sxPay = PayUtil.getSXPayByZFB(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (sxPay == null) {
            throw new Exception("暂未支持支付宝充值");
        }
        // 启动支付流程

        Object md = sxPay.startPay(total);
        // Any non-empty result string is returned, success or not; an empty or null one is raised
        // as 支付失败.
        if (md != null) {
            payResult = md.toString();
        }
        if (StringUtil.isEmpty(payResult)) {
            throw new Exception("支付失败");
        }
        if ("9000".equals(payResult)) {// 9000支付成功 其他返回不成功
            // Only that result records userId through AppPreferences.addRechargedId.
            AppPreferences.addRechargedId(userId);
        }
        return payResult;
    }

    private String orderId;

    public String getOrderId2() {
        return orderId;
    }

    public static String signPayParams(String origStr) {
        return RsaSigner.sign(origStr, ScrollView.c());
    }

    /***
     * 生成订单号，自己生成
     */
    public static String generateOrderNo() {
        // Current milliseconds padded with random digits up to 20 characters: a 13-digit time gets
        // 7 random digits, and a time of 20 digits or more gets none.
        StringBuffer sb = new StringBuffer();
        sb.append(System.currentTimeMillis());
        int remaining = 20 - sb.length();
        Random random = new Random();
        for (int i = 0; i < remaining; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    public static LinkedHashMap<String, String> buildPayParams(String subject,
                                                               String body, String totalFee, String orderId) {
        // LinkedHashMap keeps insertion order, which fixes the field order of the string that is
        // signed and sent.
        LinkedHashMap<String, String> keyValues = new LinkedHashMap<String, String>();
        keyValues.put("partner", ScrollView.a());
        keyValues.put("seller_id", ScrollView.b());
        keyValues.put("out_trade_no", orderId);
        keyValues.put("subject", subject);
        keyValues.put("body", body);
        keyValues.put("total_fee", totalFee);
        keyValues.put("notify_url", ApiClient.toWebApiUrl("/Order/AlipayPaySuccess"));
        keyValues.put("service", "mobile.securitypay.pay");
        keyValues.put("payment_type", "1");
        keyValues.put("_input_charset", "utf-8");
        keyValues.put("it_b_pay", "30m");
        keyValues.put("return_url", "m.alipay.com");
        return keyValues;
    }

    public static String toQueryString(Map<String, String> keyValues) {
        // Joins entries in the map's iteration order and quotes each value, e.g. {a=1, b=2}
        // becomes a="1"&b="2". A null value is written as null, and an empty map gives an empty
        // string.
        Set<String> keys = keyValues.keySet();
        StringBuffer stringBuffer = new StringBuffer();
        int position = 0;
        for (String key : keys) {
            stringBuffer.append(key).append("=");
            stringBuffer.append("\"").append(keyValues.get(key)).append("\"");
            // The position counter puts & between pairs but not after the last one.
            if (position < keys.size() - 1) {
                stringBuffer.append("&");
            }
            position++;
        }
        return stringBuffer.toString();
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel() {
        return LoginCheckLevel.NORMAL;
    }

    public float getPrice() {
        return price;
    }

    public int getCoinCount() {
        return coinCount;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    public String getPayResult() {
        return payResult;
    }

}
