/*
 * Loads the authenticated account's coupon list from the user service as a JSON string and unwraps
 * it from a ResultWrapper. It sums the amounts of coupons with status 1 into couponTotal, which
 * callers read through getCouponTotal after the task finishes. On every path that returns null,
 * the total keeps its previous value (0 for a fresh task).
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import app.api.UserService;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.model.CouponValidity;
import com.pelverix.model.ResultWrapper;
import commonutil.JsonUtil;
import commonutil.StringUtil;

import java.util.List;

public class LoadUserCouponListTask extends AccountAuthenticatedTask<List<CouponValidity>>
{

	private int couponTotal;

	@Inject
	UserService service;

	@Override
	protected List<CouponValidity> run(Account account) throws Exception {
		return this.loadCouponList(account);
	}

	public LoadUserCouponListTask(Context context) {
		super(context);
	}

	protected List<CouponValidity> loadCouponList(Account account)
			throws Exception {
		if (account == null || StringUtil.isEmpty(account.name)) {
			return null;
		}

		String ret = service.getCouponList(account.name);
		ResultWrapper<List<CouponValidity>> resultWrapper = null;
		// A parse failure is swallowed and treated as a null wrapper, so a malformed response
		// yields null rather than an exception.
		try {
			resultWrapper = JsonUtil.getGson().fromJson(
					ret,
					new TypeToken<ResultWrapper<List<CouponValidity>>>() {
					}.getType());
		} catch (Exception e2) {
		}
		if (resultWrapper == null) {
			return null;
		}
		// Success requires the status to equal "1" after replaceTrim_R_N is applied to it; any
		// other status returns null.
		if (!"1".equals(StringUtil.replaceTrim_R_N(resultWrapper.getStatus()))) {
			return null;
		}
		List<CouponValidity> data = resultWrapper.getReturnJSON();
		if (data == null || data.size() == 0) {
			return null;
		}

		// Reset before summing so a rerun does not add to an earlier total. Example: coupons
		// (status 1, 5), (status 0, 10) and (status 1, 3) give 8.
		couponTotal = 0;
		for (CouponValidity couponValidity : data) {
			if (couponValidity.getStatus() == 1) {
				couponTotal += couponValidity.getCoupon();
			}
		}

		return data;
	}

	public int getCouponTotal() {
		return couponTotal;
	}

	@Override
	public LoginCheckLevel getCheckLoginLevel() {
		return LoginCheckLevel.NORMAL;
	}

}
