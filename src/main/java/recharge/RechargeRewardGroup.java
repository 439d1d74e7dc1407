/*
 * Recharge reward group that builds the list of reward tiers for display. For each tier it derives
 * the claim status and HTML receive text from the amount recharged so far, then puts a synthetic
 * entry built from the group's own description fields in front of them.
 */
package recharge;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/***
 * 充值活动分组实体
 */
public class RechargeRewardGroup implements Serializable{

    private String desc;
    private String icon;
    private String expire;
    private int limitRechargeMoney;
    private String rewardDesc;
    private String rewardNum;
    private String rewardTypeDesc;
    private List<RewardConfig> rewardConfigs;
    private double rechageNum;

    public String getExpire(){
        return expire;
    }

    public double getRechageNum(){
        return rechageNum;
    }

    public int getLimitRechargeMoney() {
        return this.limitRechargeMoney;
    }

    public String getRewardNum() {
        return this.rewardNum;
    }

    /**
     * The status methods must run in this order, because generateColorfulReceiveDetail reads the
     * rechargeStatus that generateRechargeStatus has just set. A null list is replaced by an empty
     * one, so the result always holds at least the synthetic entry.
     */
    public List<RewardConfig> getColorfulRewardConfigs() {
        if (this.rewardConfigs == null)
            this.rewardConfigs = new ArrayList<RewardConfig>();
        for (RewardConfig config : this.rewardConfigs) {
            config.generateRechargeStatus(this.rechageNum);
            config.generateColorfulReceiveDetail(this.rechageNum);
        }

        // The synthetic entry is inserted into the stored list itself, and that same list is
        // returned.
        this.rewardConfigs.add(0, generateFirstRewardConfig());
        return this.rewardConfigs;
    }

    /**
     * Both status and rechargeStatus are set to 2, so RewardConfig reports this entry as "已领取" and
     * isFinished returns true. Its receive text embeds limitRechargeMoney, so a value of 100
     * produces an HTML-escaped "&lt;100元" span.
     */
    private RewardConfig generateFirstRewardConfig() {
        RewardConfig firstReward = new RewardConfig();
        firstReward.setCid("");
        firstReward.setRewardDetails(this.desc);
        firstReward.setIcon(this.icon);
        firstReward.setStatus(2);
        firstReward.setRechargeStatus(2);
        firstReward.setRewardDesc(this.rewardDesc);
        firstReward.setReceiveDetails("累计充值<font color='#FF9901'>&lt;" + String.valueOf(this.limitRechargeMoney) + "元</font>时可用");
        firstReward.setRewardNum(this.rewardNum);
        firstReward.setRewardTypeDesc(this.rewardTypeDesc);
        return firstReward;
    }
}
