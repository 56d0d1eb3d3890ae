/*
 * getReward receives a single Reward and pageClose a list of them.
 */
package com.drarilio.invite;

import java.util.ArrayList;

public interface InvitationOnCompeleteListener {
	public void getReward(Reward reward);
	public void pageClose(ArrayList<Reward> rewards);
}
