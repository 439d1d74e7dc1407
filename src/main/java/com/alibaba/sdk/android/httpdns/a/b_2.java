/*
 * Static entry point that must be set up with a(Context) before the record and status methods are
 * used, because they go through the fields it sets. The list getter returns an empty list until
 * c(true) enables access.
 */
package com.alibaba.sdk.android.httpdns.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class b_2 {

	private static f_2 a;
	private static boolean f = false;
	private static h_2 a_5;

	public static List<e_2> a() {
		ArrayList<e_2> result = new ArrayList<e_2>();
		if (!f) {
			return result;//不允许获取时,返回空列表
		}
		// The entries are copied into a new list, so changes the caller makes to the result do not
		// reach the list returned by a.a().
		result.addAll(a.a());
		return result;
	}

	public static void a(Context context) {
		a(context, null);
	}

	public static void a(Context context, h_2 status) {
		a = new a_2(context);
		a_5 = status;
		if (a_5 == null) {
			a_5 = new h_2();
		}
	}

	public static void a(e_2 record) {
		if (record == null) {
			return;
		}
		a.a(record);
	}

	public static boolean a_5() {
		return f;
	}

	public static void b(Context context) {
		if (context != null) {
			a_5.c(context);
		}
	}

	public static void b(e_2 record) {
		if (record == null) {
			return;
		}
		a.b(record);
	}

	public static void c(boolean enabled) {
		f = enabled;
	}

	public static String g() {
		return a_5.g();
	}
}
