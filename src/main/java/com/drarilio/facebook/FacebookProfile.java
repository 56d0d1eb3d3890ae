package com.drarilio.facebook;

/**
 * One Facebook user: the logged-in user (the shared instance) or a friend (a new instance each).
 * Unset values read as "".
 */
public class FacebookProfile
{
	static FacebookProfile instance ;
	private String userIdentifier = "" ;
	private String userName = "" ;
	private String pictureUrl = "" ;
	
	public static FacebookProfile getInstance( )
	{
		if( instance == null ) instance = new FacebookProfile();
		return instance;
	}
	
	public void setUserIdentifier( String userIdentifier )
	{
		this.userIdentifier = userIdentifier ;
	}
	
	public String getUserIdentifier( )
	{
		return userIdentifier ;
	}
	
	public void setUserName( String userName )
	{
		this.userName = userName ;
	}
	
	public String getUserName( )
	{
		return userName ;
	}
	
	public void setPictureUrl( String pictureUrl )
	{
		this.pictureUrl = pictureUrl ;
	}
	
	public String getPictureUrl( )
	{
		return pictureUrl ;
	}
}
