/*
 * One tier of a recharge reward activity. It holds display strings, the money threshold and two
 * status codes. generateRechargeStatus compares a recharged balance with the threshold to set
 * rechargeStatus, unless status already marks the tier as claimed. generateColorfulReceiveDetail
 * and getStatusDesc then turn that code into HTML or plain text, so they depend on it having been
 * set first.
 */
package recharge;

import com.pelverix.util.ValueUtil;

import java.io.Serializable;

/***
 * 充值活动的各档奖励配置实体
 */
public class RewardConfig implements Serializable
{
  private String cid;
  private String icon;
  private String receiveDetails;
  private String rewardDetails;
  private String rewardDesc;
  private String rewardNum;
  private String rewardTypeDesc;
  private int money;
  /**
   * Both codes are -1 until assigned. rechargeStatus uses 0 for not reached, 1 for claimable and 2
   * for claimed.
   */
  private int status = -1;
  private int rechargeStatus = -1;

  public int getRechargeStatus()
  {
    return this.rechargeStatus;
  }

  public void setRechargeStatus(int rechargeStatus)
  {
    this.rechargeStatus = rechargeStatus;
  }

  public String getReceiveDetails() {
    return this.receiveDetails;
  }

  public void setReceiveDetails(String receiveDetails) {
    this.receiveDetails = receiveDetails;
  }

  public int getMoney() {
    return this.money;
  }

  public String getCid() {
    return this.cid;
  }

  public void setCid(String cid) {
    this.cid = cid;
  }

  public void setRewardDetails(String rewardDetails) {
    this.rewardDetails = rewardDetails;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public String getRewardNum()
  {
    return this.rewardNum;
  }

  public void setRewardNum(String rewardNum) {
    this.rewardNum = rewardNum;
  }

  public String getRewardTypeDesc() {
    return this.rewardTypeDesc;
  }

  public void setRewardTypeDesc(String rewardTypeDesc) {
    this.rewardTypeDesc = rewardTypeDesc;
  }

  public void setRewardDesc(String rewardDesc) {
    this.rewardDesc = rewardDesc;
  }

  /**
   * Only codes 0, 1 and 2 write text; -1 leaves receiveDetails unchanged. For example, money 100
   * with a balance of 62.5 under code 0 formats the 37.5 still missing to two places.
   */
  public void generateColorfulReceiveDetail(double balance) {
    if (this.rechargeStatus == 0)
      this.receiveDetails = ("还差<font color='#FFB444'>" + ValueUtil.formatNumber(this.money - balance, 2) + "元</font>可领取");
    else if (this.rechargeStatus == 1)
      this.receiveDetails = "<font color='#FF9901'>可领取</font>";
    else if (this.rechargeStatus == 2)
      this.receiveDetails = "<font color='#AEAEAE'>已领取</font>";
  }

  /**
   * Returns the number followed directly by the type text, and "unknown" if either is empty by
   * ValueUtil's test.
   */
  public String getReward()
  {
    if ((ValueUtil.isStringNotEmpty(this.rewardNum)) && (ValueUtil.isStringNotEmpty(this.rewardTypeDesc))) {
      return this.rewardNum + this.rewardTypeDesc;
    }
    return "unknown";
  }

  /**
   * A status of 2 is copied through unchanged. Otherwise a balance below money gives 0 and
   * anything else gives 1, so money 50 with a balance of exactly 50 yields 1.
   */
  public void generateRechargeStatus(double balance)
  {
    if (this.status == 2) {
      setRechargeStatus(this.status);
      return;
    }
    setRechargeStatus((balance < this.money) ? 0 : 1);
  }

  /**
   * True for codes 1 and 2, and false for 0 and for the unset -1.
   */
  public boolean isFinished() {
    return this.rechargeStatus > 0;
  }

  public String getStatusDesc() {
    if (this.rechargeStatus == 0)
      return "未完成";
    if (this.rechargeStatus == 1)
      return "待领取";
    if (this.rechargeStatus == 2) {
      return "已领取";
    }
    return "未知";
  }
}
