/*
 * Keeps one process-wide pair of friend lists, created lazily by getInstance: friends who can be
 * invited and friends who already play. Profiles are appended in arrival order, duplicates
 * included, and clear empties both lists at once.
 */
package com.drarilio.facebook;

import java.util.ArrayList;

/**
 * The shared friend lists filled by the login's friend requests: friends who can be invited, and
 * friends who already play.
 */
public class FacebookFriendsList
{
	static FacebookFriendsList instance ;
	private ArrayList<FacebookProfile> invitableFriendList = new ArrayList<FacebookProfile>();
	private ArrayList<FacebookProfile> invitedFriendList = new ArrayList<FacebookProfile>();
	
	public static FacebookFriendsList getInstance( )
	{
		if( instance == null ) instance = new FacebookFriendsList();
		return instance;
	}
	
	public void clear( )
	{
		invitableFriendList.clear();
		invitedFriendList.clear();
	}
	
	public void addInvitableFriendToList( FacebookProfile friendProfile )
	{
		invitableFriendList.add(friendProfile);
	}
	
	public void addInvitedFriendToList( FacebookProfile friendProfile )
	{
		invitedFriendList.add(friendProfile);
	}
	
	public ArrayList<FacebookProfile> getInvitableFriendList( )
	{
		// Returns the live list, not a copy, so callers see later adds and clears.
		return invitableFriendList ;
	}
	
	public ArrayList<FacebookProfile> getInvitedFriendList( )
	{
		return invitedFriendList ;
	}
}
