/*
 * Holds one reward number as a string; it stays null until set.
 */
package com.drarilio.invite;

public class Reward {
	private String rewardNo;

	public void setRewardNo(String rewardNo) {
		this.rewardNo = rewardNo;
	}

	public String getRewardNo() {
		return rewardNo;
	}
}
