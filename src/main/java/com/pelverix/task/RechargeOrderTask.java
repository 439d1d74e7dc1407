/*
 * Creates a recharge order for one item and returns the HTML page that the order service sends
 * back. run passes the account to createOrderHtml. That method needs stored user info, creates the
 * order, reports a purchase record for statistics, and then returns the order's HTML.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.UserInfo;
import com.pelverix.util.AppPreferences;

import app.api.UserService;
import app.stats.OrderResult;
import app.stats.PurchaseRecord;
import app.stats.StatUploader;
import payment.PayType;
import com.core.sdk.core.Logger;
import commonutil.JsonUtil;
import recharge.RechargeItem;

import java.util.HashMap;
import java.util.Map;

/**
 * 自动充值下单的任务
 * 
 * @FileName: com.pelverix.task.RechargeOrderTask.java
 * @Package com.pelverix.task
 */
public class RechargeOrderTask extends AccountAuthenticatedTask
{

    private final RechargeItem payItem;
    /**
     * Read from the item once at construction and placed on the purchase record.
     */
    private final float        money;
    private final String       TAG = RechargeOrderTask.class.getSimpleName();

    public RechargeOrderTask(Context context, RechargeItem payItem)
    {
        super(context);
        this.payItem = payItem;
        money = payItem.getMoney();
    }

    protected String createOrderHtml(Account account) throws Exception
    {
        UserInfo ui = AppPreferences.getUserInfo();
        // Without stored user info no order is created and null is returned.
        if (ui == null) return null;
        UserService userService = UserService.getInstance();
        OrderResult orderResult = userService.createMxAppOrder(payItem, PayType.payNowWxAppWap);
        // A null order result fails the task before any statistics are sent.
        if (orderResult == null) throw new Exception("订单创建失败！");
        // Failures in building or submitting the statistics record are only logged, so the order
        // HTML is still returned.
        try
        {
            Map<String, String> params = new HashMap<String, String>();
            params.put("orderId", orderResult.getOrderId());
            // The record is keyed to the new order by putting its ID in the params map.
            PurchaseRecord purchaseRecord = PurchaseRecord.createByRecharge3(getMBook(), params);
            if (purchaseRecord != null)
            {
                purchaseRecord.setMoney(money);
                StatUploader.submit(purchaseRecord);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The full order result is logged as JSON only in debug mode.
        if (AppConfig2.isDebugModel()) Logger.e(TAG, "result=" + JsonUtil.getGson().toJson(orderResult));
        return orderResult.getHtml();
    }

    @Override
    protected Object run(Account arg0) throws Exception
    {
        return this.createOrderHtml(arg0);
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel()
    {
        return LoginCheckLevel.NORMAL;
    }

}
