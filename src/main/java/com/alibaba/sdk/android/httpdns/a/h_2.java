/*
 * Keeps a network label that is refreshed on a private background thread. c(Context) only queues a
 * request on that thread. The thread then classifies the active network and stores the SIM
 * operator code for 2G, 3G or LTE, or the Wi-Fi SSID for Wi-Fi. g() returns the label from the
 * last completed refresh, or "UNKNOWN" before the first one.
 */
package com.alibaba.sdk.android.httpdns.a;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class h_2 {
	private final Handler b;
	/**
	 * This is volatile because d() writes it on the daemon thread while g() reads it on the
	 * caller's thread.
	 */
	private volatile String o = "UNKNOWN";

	h_2() {
		// Each h_2 instance starts its own thread, and all refresh work is serialised on that
		// thread's looper.
		HandlerThread thread = new HandlerThread("SpStatus daemon");
		thread.start();
		b = new a_2(thread.getLooper());
	}

	private class a_2 extends Handler {

		a_2(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only what == 0 is handled, and that is the only code c() sends; msg.obj must then be
			// a Context.
			if (msg.what == 0) {
				Context context = (Context) msg.obj;
				d(context);
			}
		}

	}

	// 网络类型: 1 WIFI, 2 2G, 3 3G, 4 LTE, 0 其他, 255 无可用网络或获取失败
	private static int a(Context c) {
		try {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) c
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A missing ConnectivityManager is reported as 0 ("other"), not 255, so d() leaves the
			// label unchanged.
			if (mConnectivityManager == null) {
				return 0;
			}
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo == null) {
				return 255;
			}
			if (mNetworkInfo.isAvailable() && mNetworkInfo.isConnected()) {
				// Type 1 is ConnectivityManager.TYPE_WIFI and type 0 is TYPE_MOBILE.
				if (mNetworkInfo.getType() == 1) {
					return 1;
				} else if (mNetworkInfo.getType() == 0) {
					int networkTypeI = mNetworkInfo.getSubtype();
					switch (networkTypeI) {
					case TelephonyManager.NETWORK_TYPE_GPRS:
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_1xRTT:
					case TelephonyManager.NETWORK_TYPE_IDEN:
						return 2;
					case TelephonyManager.NETWORK_TYPE_UMTS:
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
						return 3;
					case TelephonyManager.NETWORK_TYPE_LTE:
						return 4;
					}
				}
				// Any mobile subtype not listed above, and any connected type other than Wi-Fi or
				// mobile, falls through to 0.
				return 0;
			}
			return 255;
		} catch (Exception ignored) {}
		return 255;
	}

	private static String a_5(Context context) {
		try {
			// "phone" is Context.TELEPHONY_SERVICE. An empty operator or any thrown error yields
			// the string "0", so the result is never empty.
			TelephonyManager manager = (TelephonyManager) context.getSystemService("phone");
			String operator = manager.getSimOperator();
			if (!TextUtils.isEmpty(operator)) {
				return operator;
			}
		} catch (Throwable ignored) {
		}
		return String.valueOf(0);
	}

	private static String b(Context context) {
		String ssid = null;
		try {
			// "wifi" is Context.WIFI_SERVICE. Any failure, or null connection info, returns null,
			// which d() turns into "UNKNOWN".
			WifiManager wm = (WifiManager)context.getSystemService("wifi");
			WifiInfo info = wm.getConnectionInfo();
			if(info != null) {
				ssid = info.getSSID();
			}
		} catch (Throwable ignored) {
		}
		return ssid;
	}

	/**
	 * Types 0 and 255 match no case, so the previous label is kept. For example, if Wi-Fi drops to
	 * no network, g() still returns the old SSID until a cellular or Wi-Fi refresh replaces it.
	 */
	private void d(Context context) {
		int type = a(context);
		switch (type) {
		case 2:
		case 3:
		case 4:
			this.o = a_5(context);
			break;
		case 1:
			String ssid = b(context);
			this.o = TextUtils.isEmpty(ssid) ? "UNKNOWN" : ssid;
		}

		// This keeps the rule that the label is never empty, whatever the branches above stored.
		if(TextUtils.isEmpty(this.o)){
			this.o = "UNKNOWN";
		}

	}

	/**
	 * This returns at once. g() only shows the new label after the daemon thread has handled the
	 * message, and a null context is ignored.
	 */
	void c(Context context) {
		if(context != null) {
			Message message = Message.obtain();
			message.obj = context;
			message.what = 0;
			b.sendMessage(message);
		}
	}

	String g() {
		return this.o;
	}
}
