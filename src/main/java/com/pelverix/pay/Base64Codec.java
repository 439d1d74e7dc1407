/*
 * Both methods pass the same NO_WRAP flag, so text made by encode decodes back to the same bytes
 * with decode.
 */
package com.pelverix.pay;

import android.util.Base64;

/**
 * 支付签名用的Base64编解码，不换行
 */
public class Base64Codec {

    /**
     * Android's decoder throws IllegalArgumentException on input with bad padding.
     */
    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
