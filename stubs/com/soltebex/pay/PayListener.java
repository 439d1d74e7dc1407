// Stand-in for the pay SDK (com.soltebex.pay) with Alipay and WeChat Pay, a billing service that is not
// rebuilt: every payment and authorisation answers unpaid, unless a test's own call to
// PayUtil.setPaid(true) says otherwise.
package com.soltebex.pay;

public interface PayListener {
    void onPaySuc(Object result);

    void onPayFail(Object result);
}
