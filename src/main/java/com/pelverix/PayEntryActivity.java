/*
 * Shows the outcome of a WeChat payment. The SDK's handleIntent passes each incoming intent to
 * onResp. For a successful pay response, onResp reads the prepay id from the response bundle and
 * uses it to look up the order info saved when the order was placed. It then fills the four result
 * TextViews and calls a static recharge notification method by reflection. A null or failed
 * response only logs and closes the screen, and onNewIntent passes each later intent to the same
 * handler.
 */
package com.pelverix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.sx.wxpay.WXConstants;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.soltebex.pay.order.WXOrderInfo;

/** 类似wxapi.WXPayEntryActivity */
public class PayEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * 用于显示支付结果的相关信息
     */
    private TextView tvPayMoney, tvProductName, tvSxOrderNumber, tvPayStatus;
    /**
     * Created in onCreate before the first handleIntent call, and reused by onNewIntent for every
     * later intent.
     */
    private IWXAPI api;
    private final String TAG = "WXPayEntryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(com.sx.wxpay.R.layout.act_wxpay);

        findViewById(com.sx.wxpay.R.id.act_wxpay_arrow_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvPayMoney = findViewById(com.sx.wxpay.R.id.act_wxpay_result_price); // 价格
        tvProductName = findViewById(com.sx.wxpay.R.id.act_wxpay_result_product_name); // 商品名称
        tvSxOrderNumber = findViewById(com.sx.wxpay.R.id.act_wxpay_result_sx_order); // 商户订单号
        tvPayStatus = findViewById(com.sx.wxpay.R.id.act_wxpay_result_status); // 订单状态

        api = WXAPIFactory.createWXAPI(this, WXConstants.APP_ID(this));
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the newest intent so that later getIntent calls return it rather than the one
        // that first launched the screen.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Any error code other than ERR_OK, or a null response, logs and finishes without touching
        // the result views.
        if (resp == null || resp.errCode != BaseResp.ErrCode.ERR_OK) {
            if (resp == null) {
                Log.e(TAG, "resp is null.");
            } else {
                Log.e(TAG, "errorMsg:" + resp.errStr + "; errorCode:" + resp.errCode);
            }
            finish();
            return;
        }
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // An empty bundle holds nothing to read the prepay id from, so the screen closes.
        if (bundle.size() == 0) {
            finish();
            return;
        }
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // The prepay id is read from the bundle that toBundle just filled, under this key, and
            // is used to match the saved order.
            String wxOrderId = bundle.getString("_wxapi_payresp_prepayid");
            if (TextUtils.isEmpty(wxOrderId)) {
                Log.e(TAG, "wxOrderId is null.");
                // Unlike the error paths above, this return and the one below leave the screen
                // open with its views still unfilled.
                return;
            }

            // 获取下单成功后存储的订单信息
            WXOrderInfo orderInfo = WXOrderInfo.getWxOrderInfoByWxOrderId(wxOrderId);
            if (orderInfo == null) {
                Log.e(TAG, "WXOrderInfo is null.");
                return;
            }

            tvPayMoney.setText(TextUtils.concat("付款金额：￥", String.valueOf(orderInfo.getProductPrice())));
            tvProductName.setText(TextUtils.concat("商品名称：", orderInfo.getProductName()));
            tvSxOrderNumber.setText(TextUtils.concat("交易单号：", orderInfo.getSxOrderId()));
            tvPayStatus.setText("订单状态：交易成功");

            // The target is resolved by name at runtime and invoked with a null receiver, so it
            // must be a static method taking WXOrderInfo. Any failure, such as a missing class or
            // method or an exception thrown inside, is only logged, and the success text already
            // shown stays.
            try {
                Class.forName("com.pelverix.wxapi.WXPayTask")
                        .getDeclaredMethod("notifyGoldRechargeByWX", WXOrderInfo.class)
                        .invoke(null, orderInfo);
            } catch (Exception e) {
                Log.e(TAG, "notify recharge fail:" + e.getMessage());
            }
        }
    }
}
