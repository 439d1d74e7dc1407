// Stand-in for the pay SDK (com.soltebex.pay) with Alipay and WeChat Pay, a billing service that is not
// rebuilt: every payment and authorisation answers unpaid, unless a test's own call to
// PayUtil.setPaid(true) says otherwise.
package com.soltebex.pay.order;

import java.util.HashMap;
import java.util.Map;

public class WXOrderInfo {

    private static final Map<String, WXOrderInfo> byWxOrderId = new HashMap<String, WXOrderInfo>();

    private final String sxOrderId;
    private final String productName;
    private final float productPrice;

    public WXOrderInfo(String sxOrderId, String productName, float productPrice) {
        this.sxOrderId = sxOrderId;
        this.productName = productName;
        this.productPrice = productPrice;
    }

    public String getSxOrderId() {
        return sxOrderId;
    }

    public String getProductName() {
        return productName;
    }

    public float getProductPrice() {
        return productPrice;
    }

    /** Keeps an order under its WeChat prepay id. */
    public static synchronized void save(String wxOrderId, WXOrderInfo order) {
        byWxOrderId.put(wxOrderId, order);
    }

    public static synchronized WXOrderInfo getWxOrderInfoByWxOrderId(String wxOrderId) {
        return byWxOrderId.get(wxOrderId);
    }
}
