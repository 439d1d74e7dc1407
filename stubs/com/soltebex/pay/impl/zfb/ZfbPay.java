// Stand-in for the pay SDK (com.soltebex.pay) with Alipay and WeChat Pay, a billing service that is not
// rebuilt: every payment and authorisation answers unpaid, unless a test's own call to
// PayUtil.setPaid(true) says otherwise.
// Alipay: a payment answers Alipay's result status, "6001" (cancelled) unless a test set it paid ("9000").
package com.soltebex.pay.impl.zfb;

import android.app.Activity;

import com.soltebex.pay.BasePay;
import com.soltebex.pay.PayListener;
import com.soltebex.pay.PayUtil;

import java.util.HashMap;
import java.util.Map;

public class ZfbPay extends BasePay {

    private PayListener listener;

    public ZfbPay(Activity activity) {
        super(activity);
    }

    @Override
    public Object startPay(Object... args) {
        String status = PayUtil.isPaid() ? "9000" : "6001";
        if (listener != null) {
            if (PayUtil.isPaid()) {
                listener.onPaySuc(status);
            } else {
                listener.onPayFail(status);
            }
        }
        return status;
    }

    /** The authorisation answers Alipay's fields; without a paid answer it is cancelled. */
    @Override
    public Object auth(Object... args) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", PayUtil.isPaid() ? "9000" : "6001");
        return result;
    }

    /** No Alipay app takes over web pages here. */
    @Override
    public Object payInterceptorWithUrl(Object... args) {
        return Boolean.FALSE;
    }

    @Override
    public void setListener(PayListener listener) {
        this.listener = listener;
    }
}
