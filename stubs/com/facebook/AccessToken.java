// Stand-in for the Facebook SDK's AccessToken: the token the sign-in returned, kept in memory as the current one.
package com.facebook;

import java.util.Date;

public final class AccessToken
{
	private static AccessToken currentAccessToken;

	private final String token;
	private final String userId;
	private final Date expires;

	public AccessToken(String token, String userId, Date expires)
	{
		this.token = token;
		this.userId = userId;
		this.expires = expires;
	}

	public static synchronized AccessToken getCurrentAccessToken()
	{
		return currentAccessToken;
	}

	public static synchronized void setCurrentAccessToken(AccessToken accessToken)
	{
		currentAccessToken = accessToken;
	}

	public String getToken()
	{
		return token;
	}

	public String getUserId()
	{
		return userId;
	}

	public boolean isExpired()
	{
		return new Date().after(expires);
	}

	@Override
	public String toString()
	{
		return "{AccessToken userId:" + userId + " expires:" + expires + "}";
	}
}
