/*
 * Callbacks that deliver invite results: the settings bundle, the count of invites sent, a like,
 * reward records, or an error.
 */
package com.drarilio.invite;

public interface ConnectOnCompleteListener {
	public void getInviteFriendSetting(InviteBundle ib);
	public void getSendingRecord(int invite_count);
	public void getPressLike();
	public void getRewardRecord();
	public void showError(String message, String detail);
}
