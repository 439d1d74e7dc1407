/*
 * Asks the server for a welfare reward of the given type and updates per-user share counters kept
 * in AppPreferences. After a reward with a positive bean or coupon amount, type 5 increments the
 * share count and type 1 the share-income count, unless the stored record says the task is
 * finished. An AuthException increments the same counter without that check. userName is set in
 * run and read by both paths.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import app.api.UserService;
import app.exception.AuthException;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.model.RewardAmount;
import com.pelverix.model.ShareCountRecord;
import com.pelverix.util.AppPreferences;

import javax.inject.Inject;

import commonutil.StringUtil;

public class RewardSyncTask extends AccountAuthenticatedTask {

    @Inject
    UserService remoteService;

    private int taskType;
    private String userName;

    public RewardSyncTask(Context c, int rewardType) {
        super(c);
        this.taskType = rewardType;
    }

    protected RewardAmount syncReward(Account account) throws Exception {
        // userName is only set here, so if an error arrives before run, clearProgress sees an
        // empty name and does nothing.
        if (account != null) {
            userName = account.name;
        }
        RewardAmount rewardAmount = remoteService.getWelfareReward(taskType);
        clearRewardProgress(rewardAmount, userName);
        return rewardAmount;
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        super.onException(e);
        if (e instanceof AuthException) {
            clearProgress();
        }
    }

    @Override
    protected Object run(Account account) throws Exception {
        return syncReward(account);
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel() {
        return LoginCheckLevel.NORMAL;
    }

    private void clearRewardProgress(RewardAmount rewardAmount, String userName) {
        if (rewardAmount == null) {
            return;
        }
        try {
            // When neither amount is above zero, the counters are left unchanged.
            if (rewardAmount.getBean() <= 0 && rewardAmount.getCoupon() <= 0) {
                return;
            }
            if (StringUtil.isEmpty(userName)) {
                return;
            }
            if (this.taskType == 5) {
                ShareCountRecord record = AppPreferences.getShareCountRecord(userName);
                // Once a record reports the task finished, counting stops for that user.
                if (record != null && record.isFinishedByTask()) {
                    return;
                }
                AppPreferences.incrementShareCount(userName);
            }
            if (this.taskType == 1) {
                ShareCountRecord record = AppPreferences.getShareIncomeCountRecord(userName);
                if (record != null && record.isFinishedByTask()) {
                    return;
                }
                AppPreferences.incrementShareIncomeCount(userName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearProgress() {
        if (StringUtil.isEmpty(userName)) {
            return;
        }
        if (this.taskType == 5) {
            AppPreferences.incrementShareCount(this.userName);
        }
        if (this.taskType == 1) {
            AppPreferences.incrementShareIncomeCount(this.userName);
        }
    }
}
