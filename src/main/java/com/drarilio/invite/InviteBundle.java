/*
 * Holds one shared, lazily created record of the invite campaign's state: three invite-count
 * thresholds with their info texts and claimed flags, the like status and its reward, and the
 * invited names as a JSON array. Callers set and read the public fields directly.
 */
package com.drarilio.invite;

import org.json.JSONArray;

public class InviteBundle {

	private static InviteBundle instance = null;

	public static InviteBundle getInstance() {
		if (instance == null) {
			instance = new InviteBundle();
		}
		return instance;
	};

	public int invite_count;
	public int first_condition;
	public int second_condition;
	public int third_condition;
	public String first_info;
	public String second_info;
	public String third_info;
	public String like_info;
	public String fansID;
	public String act_id;
	public boolean isGetFirstReward;
	public boolean isGetSecondReward;
	public boolean isGetThirdReward;
	public boolean isLike;
	public boolean isGetLikeReward;

	public JSONArray invite_names;
}
