// Stand-in for the pay SDK (com.soltebex.pay) with Alipay and WeChat Pay, a billing service that is not
// rebuilt: every payment and authorisation answers unpaid, unless a test's own call to
// PayUtil.setPaid(true) says otherwise.
// Alipay: a payment answers Alipay's result status, "6001" (cancelled) unless a test set it paid ("9000");
// a paid one is noticed to the order's notify_url with the order's fields and trade_status TRADE_SUCCESS, as Alipay does.
package com.soltebex.pay.impl.zfb;

import android.app.Activity;

import com.soltebex.pay.BasePay;
import com.soltebex.pay.PayListener;
import com.soltebex.pay.PayUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZfbPay extends BasePay {

    private PayListener listener;

    public ZfbPay(Activity activity) {
        super(activity);
    }

    @Override
    public Object startPay(Object... args) {
        String status = PayUtil.isPaid() ? "9000" : "6001";
        if (PayUtil.isPaid() && args.length > 0) {
            notifyPaid(String.valueOf(args[0]));
        }
        if (listener != null) {
            if (PayUtil.isPaid()) {
                listener.onPaySuc(status);
            } else {
                listener.onPayFail(status);
            }
        }
        return status;
    }

    /** Posts the order's fields (key="value"&...) to its notify_url; a notice that fails is left. */
    private static void notifyPaid(String orderInfo) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        Matcher m = Pattern.compile("(\\w+)=\"(.*?)\"(?=&\\w+=\"|$)").matcher(orderInfo);
        while (m.find()) {
            fields.put(m.group(1), m.group(2));
        }
        fields.put("trade_status", "TRADE_SUCCESS");
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> e : fields.entrySet()) {
                form.append(form.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(fields.get("notify_url")).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = c.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            c.getResponseCode();
            c.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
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
