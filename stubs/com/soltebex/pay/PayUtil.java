// Stand-in for the pay SDK (com.soltebex.pay) with Alipay and WeChat Pay, a billing service that is not
// rebuilt: every payment and authorisation answers unpaid, unless a test's own call to
// PayUtil.setPaid(true) says otherwise.
package com.soltebex.pay;

import android.app.Activity;

import com.soltebex.pay.impl.wx.WxPay;
import com.soltebex.pay.impl.zfb.ZfbPay;

public class PayUtil {

    private static volatile boolean paid;

    /** Only a test calls this. */
    public static void setPaid(boolean paid) {
        PayUtil.paid = paid;
    }

    public static boolean isPaid() {
        return paid;
    }

    public static SXPay getSXPayByZFB(Activity activity) {
        return new ZfbPay(activity);
    }

    public static SXPay getSXPayByWX(Activity activity) {
        return new WxPay(activity);
    }
}
