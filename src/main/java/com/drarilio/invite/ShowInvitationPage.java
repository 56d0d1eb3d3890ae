/*
 * Collects an invite message, server and role IDs and a reward listener, then opens InvitationPage
 * with the three strings as intent extras. The listener cannot travel in an Intent, so it is kept
 * in a static field and exposed through a static getter. Every instance therefore shares it, and
 * the last one set wins.
 */
package com.drarilio.invite;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

public class ShowInvitationPage {
	private static InvitationOnCompeleteListener getRewardOnCompeleteListener;
	private Activity activity;
	private String inviteMessage;
	private String serverID;
	private String roleID;

	public ShowInvitationPage(Activity activity, String inviteMessage) {
		this.activity = activity;
		this.inviteMessage = inviteMessage;
	}

	public ShowInvitationPage setPlayerInfo(String serverID, String roleID) {
		// If either ID is null, both become empty, so the extras never carry one ID without the
		// other.
		if (serverID == null || roleID == null) {
			this.serverID = "";
			this.roleID = "";
		} else {
			this.serverID = serverID;
			this.roleID = roleID;
		}
		return this;
	}

	public ShowInvitationPage setInvitationOnCompeleteListener(InvitationOnCompeleteListener listener) {
		if (listener != null) {
			getRewardOnCompeleteListener = listener;
		} else {
			// A null listener is replaced by a no-op one, so after this call the static getter
			// never returns null.
			getRewardOnCompeleteListener = new InvitationOnCompeleteListener() {
				@Override
				public void getReward(Reward reward) {}
				@Override
				public void pageClose(ArrayList<Reward> list) {}
			};
		}
		return this;
	}

	public static InvitationOnCompeleteListener getInvitationOnCompeleteListener() {
		return getRewardOnCompeleteListener;
	}

	/**
	 * Call setPlayerInfo first; otherwise both ID extras are null.
	 */
	public void show() {
		Intent intent = new Intent();
		intent.setClass(activity, InvitationPage.class);
		intent.putExtra("serverID", serverID);
		intent.putExtra("roleID", roleID);
		intent.putExtra("inviteMessage", inviteMessage);
		activity.startActivity(intent);
	}
}
