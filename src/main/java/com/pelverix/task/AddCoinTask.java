/*
 * Asks the user service to credit one task of type share, bind or fr for the signed-in account and
 * returns the service's count map. For share tasks it first throws when the stored share record
 * for this account is marked finished, and after a non-zero "coupon" entry it raises the stored
 * share count. The account name is kept in userId, which getUserId returns after a run.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.db.UserDao;
import com.pelverix.model.ShareCountRecord;
import com.pelverix.util.AppPreferences;

import java.util.Map;

import app.api.UserService;
import commonutil.StringUtil;

/**
 * 添加金币Task
 *
 */
public class AddCoinTask extends AccountAuthenticatedTask<Map<String, Integer>> {

	@Inject
	UserService mService;
	@Inject
	UserDao userDao;

	public String userId;

	/**
	 * Per-instance lock: it serialises runs of this one task object, so the share check, the
	 * service call and the count increment stay together for that object.
	 */
	private final Object lockObjectForAddCoin = new Object();

	private TaskType type;

	public AddCoinTask(Context context,TaskType type) {
		super(context);
		this.type = type;
	}

	@Override
	protected Map<String, Integer> run(Account account) throws Exception {
		this.userId = account.name;
		if (StringUtil.isEmpty(this.userId)) {
			return null;
		}
		String type = this.type.name();
		synchronized (lockObjectForAddCoin) {
			if (this.type == TaskType.share) {
				ShareCountRecord shareCountRecord = AppPreferences.getShareCountRecord(account.name);
				if (shareCountRecord != null && shareCountRecord.isFinishedByTask()) {
					throw new Exception("今日分享任务已完成");
				}
			}
			Map<String, Integer> result = mService.getTaskSuccessCounts(account.name, type);
			// Only a non-zero "coupon" value counts the share; a failure to record it is printed
			// and the service result is still returned.
			if (result.get("coupon") != 0) {
				if (this.type == TaskType.share) {
					try {
						AppPreferences.incrementShareCount(account.name);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return result;
		}
	}

	public enum TaskType {
		share, bind, fr
	}

	@Override
	public LoginCheckLevel getCheckLoginLevel() {
		return LoginCheckLevel.NORMAL;
	}

	@Override
	public String getUserId() {
		return this.userId;
	}
}
