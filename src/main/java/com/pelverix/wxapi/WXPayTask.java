/*
 * Recharges gold for the logged-in account in a fixed order. It checks that a WeChat pay object
 * exists, asks UserService for an app order, and records the purchase for statistics. Then it
 * starts the payment with the order id, a title built from the coin count and the amount. The
 * task's result is whatever startPay returns; the gold itself is synced separately through
 * notifyGoldRechargeByWX.
 */
package com.pelverix.wxapi;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;

import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.UserInfo;
import com.pelverix.task.SyncUserGoldTask;
import com.pelverix.util.AppPreferences;
import com.soltebex.pay.PayUtil;
import com.soltebex.pay.SXPay;
import com.soltebex.pay.order.WXOrderInfo;

import java.util.HashMap;
import java.util.Map;

import app.api.UserService;
import app.stats.OrderResult;
import app.stats.PurchaseRecord;
import app.stats.StatUploader;
import payment.PayType;
import recharge.RechargeItem;

/**
 * Recharges gold through WeChat Pay: the server creates the order and the WeChat pay SDK takes
 * the payment. WeChat's answer comes later to PayEntryActivity, which calls
 * notifyGoldRechargeByWX for a paid order.
 */
public class WXPayTask extends AccountAuthenticatedTask<Object> {

    private final RechargeItem payItem;
    private final float money;
    private final int coin;
    private final String className;
    private final String fromPage;
    private final Activity activity;

    public WXPayTask(Context context, RechargeItem payItem, float money, int coin, String className, String fromPage) {
        super(context);
        this.payItem = payItem;
        this.money = money;
        this.coin = coin;
        this.className = className;
        this.fromPage = fromPage;
        this.activity = context instanceof Activity ? (Activity) context : null;
    }

    @Override
    protected Object run(Account account) throws Exception {
        SXPay pay = PayUtil.getSXPayByWX(activity);
        if (pay == null) {
            throw new Exception("暂未支持微信充值");
        }
        // The order is created before any record is uploaded or payment starts, so a failed order
        // leaves no purchase record behind.
        OrderResult order = UserService.getInstance().createMxAppOrder(payItem, PayType.payNowWxAppWap);
        if (order == null) {
            throw new Exception("订单创建失败！");
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("orderId", order.getOrderId());
        params.put("from", fromPage);
        params.put("className", className);
        // The record carries the order id, the page the user came from and the calling class name.
        // The money is set on it, and it is uploaded, only when a record was built.
        PurchaseRecord purchaseRecord = PurchaseRecord.createByRecharge3(getMBook(), params);
        if (purchaseRecord != null) {
            purchaseRecord.setMoney(money);
            StatUploader.submit(purchaseRecord);
        }
        // The title is the coin count followed by "金币", e.g. coin 600 gives "600金币".
        Object result = pay.startPay(new WXOrderInfo(order.getOrderId(), coin + "金币", money));
        if (result == null) {
            throw new Exception("支付失败");
        }
        return result;
    }

    /**
     * A paid WeChat order: the user's gold is synced from the server.
     */
    public static void notifyGoldRechargeByWX(WXOrderInfo orderInfo) {
        // A null order or a logged-out user ends quietly without a sync. Otherwise the sync runs
        // on the application instance with the stored user id, tagged "wxpay".
        UserInfo userInfo = AppPreferences.getUserInfo();
        if (orderInfo == null || userInfo == null) {
            return;
        }
        new SyncUserGoldTask(SupperApplication.getInstance(), userInfo.getUserID(), "wxpay").execute();
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel() {
        return LoginCheckLevel.NORMAL;
    }
}
