/*
 * Holds reward and ad-task settings. loadDefaultConfig fills the read, gold, red packet and invite
 * values, while the ad count and reset minutes keep their field initializers.
 */
package com.pelverix.model;

import java.io.Serializable;

public class RewardConfig implements Serializable{


	private static final long serialVersionUID = 1L;

	/**最大阅读时长*/
	private int MaxReadTime;
	
	/**间隔时间*/
	private int SpaceTime;
	
	/**最大阅读奖励*/
	private int MaxGold;
	
	/**最小阅读奖励*/
	private int MinGold;
	
	/**新用户注册红包*/
	private int NewUserRedPacket;

	/**用户邀请-奖励金额 */
	private double InviteUserMoney;
	
	/**激励广告任务次数*/
	private int adVideoNumber=3;

	/**激励次数重新计数时间(分钟)*/
	private int adMinutes = 15;

	
	/**设置最大阅读时长*/
	public void setMaxReadTime(int maxReadTime) {
		MaxReadTime = maxReadTime;
	}
	/**设置间隔时间*/
	public void setSpaceTime(int spaceTime) {
		SpaceTime = spaceTime;
	}
	/**设置最大阅读奖励*/
	public void setMaxGold(int maxGold) {
		MaxGold = maxGold;
	}
	/**设置最小阅读奖励*/
	public void setMinGold(int minGold) {
		MinGold = minGold;
	}
	/**设置新用户注册红包*/
	public void setNewUserRedPacket(int newUserRedPacket) {
		NewUserRedPacket = newUserRedPacket;
	}

	/**设置用户邀请奖励金额*/
	public void setInviteUserMoney(double inviteUserMoney) {
		InviteUserMoney = inviteUserMoney;
	}


	/**
	 * The only getter here; the other settings can be set but not read back through this class.
	 */
	public int getAdMinutes() {
		return adMinutes;
	}

	/**
	 * 加载默认配置值
	 */
	public static RewardConfig loadDefaultConfig(){
		// Defaults are max read time 10800, spacing 30, gold from 1 to 10, red packet 10 and
		// invite amount 0.5, while adVideoNumber stays 3 and adMinutes 15.
		RewardConfig rewardConfig = new RewardConfig();
		rewardConfig.setMaxReadTime(10800);
		rewardConfig.setSpaceTime(30);
		rewardConfig.setMaxGold(10);
		rewardConfig.setMinGold(1);
		rewardConfig.setNewUserRedPacket(10);
		rewardConfig.setInviteUserMoney(0.5d);
		return rewardConfig;
	}
}
