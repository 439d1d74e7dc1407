package com.pelverix.mxxs.wxapi;

import com.pelverix.PayEntryActivity;

/**
 * 微信支付结果回调
 */
public class WXPayEntryActivity extends PayEntryActivity {

}
