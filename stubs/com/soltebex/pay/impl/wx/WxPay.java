// Stand-in for the pay SDK (com.soltebex.pay) with Alipay and WeChat Pay, a billing service that is not
// rebuilt: every payment and authorisation answers unpaid, unless a test's own call to
// PayUtil.setPaid(true) says otherwise.
// WeChat Pay: no prepay order can be made, so a payment does not start (null) unless a test set it
// paid; then the order is kept under a prepay id and handed back.
package com.soltebex.pay.impl.wx;

import android.app.Activity;

import com.soltebex.pay.BasePay;
import com.soltebex.pay.PayListener;
import com.soltebex.pay.PayUtil;
import com.soltebex.pay.order.WXOrderInfo;

public class WxPay extends BasePay {

    private PayListener listener;

    public WxPay(Activity activity) {
        super(activity);
    }

    @Override
    public Object startPay(Object... args) {
        WXOrderInfo order = args.length > 0 && args[0] instanceof WXOrderInfo ? (WXOrderInfo) args[0] : null;
        if (order == null || !PayUtil.isPaid()) {
            if (listener != null) listener.onPayFail(order);
            return null;
        }
        WXOrderInfo.save("prepay_" + order.getSxOrderId(), order);
        if (listener != null) listener.onPaySuc(order);
        return order;
    }

    @Override
    public void setListener(PayListener listener) {
        this.listener = listener;
    }
}
