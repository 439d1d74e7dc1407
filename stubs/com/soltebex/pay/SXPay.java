// Stand-in for the pay SDK (com.soltebex.pay) with Alipay and WeChat Pay, a billing service that is not
// rebuilt: every payment and authorisation answers unpaid, unless a test's own call to
// PayUtil.setPaid(true) says otherwise.
package com.soltebex.pay;

public interface SXPay {

    /** Pays the order; the answer is the payment's result, or null when it did not start. */
    Object startPay(Object... args);

    Object auth(Object... args);

    void handPaypalService(boolean isSandBox);

    /** Boolean: whether the pay SDK took over the web page's URL. */
    Object payInterceptorWithUrl(Object... args);

    void setListener(PayListener listener);
}
