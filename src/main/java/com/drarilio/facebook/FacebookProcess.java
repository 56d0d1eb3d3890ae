/*
 * Entry point for the Facebook features, reached through a singleton. It checks whether a valid
 * access token exists, starts a FacebookLoginProcess, and checks whether the Facebook app package
 * is installed. It also returns the profile and friend-list singletons that login fills.
 * shareContent and sendInvitation check the login state first; if there is no valid token they log
 * in and call themselves again on success. By then the token check passes, so the second call goes
 * straight to the share or invite helper.
 */
package com.drarilio.facebook;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.drarilio.login.CONST;
import com.drarilio.tool.Utilities;

import java.util.ArrayList;

/**
 * A lazily created singleton that holds the current login process and the last share helper.
 */
public class FacebookProcess
{
	static FacebookProcess instance ;
	/**
	 * Replaced on each loginFacebook call; keeping the reference keeps the running login chain and
	 * its handler reachable.
	 */
	private FacebookLoginProcess facebookLoginProcess ;
	private FacebookShareContent facebookShare ;
	private FacebookPublishPhoto photoPublish ;
	
	
	
	public static FacebookProcess getInstance( )
	{
		if( instance == null ) instance = new FacebookProcess();
		return instance;
	}
	
	/**
	 * Logged in means there is a current token and it has not expired; the SDK is initialized
	 * first so the token can be read.
	 */
	public boolean isLoginFacebook( Activity activity )
	{
		boolean isLoginFacebook = false ;
		if (FacebookSdk.isInitialized() == false){
			FacebookSdk.sdkInitialize(activity);
		}
		
		if (AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired())
			isLoginFacebook = true;
		
		return isLoginFacebook ;
	}
	
	public void loginFacebook( Activity activity , CallbackManager callbackManager , FacebookOncompleteListener loginFacebookOncompleteListener )
	{
		// Each call creates a fresh process, so a second login while one is running gets its own
		// listener and chain.
		facebookLoginProcess = new FacebookLoginProcess( activity , callbackManager , loginFacebookOncompleteListener );
		facebookLoginProcess.executeLogin();
	}
	
	public boolean isInstallFacebookApp( Activity activity )
	{
		boolean isInstalled = false ;
		
		try
		{
			PackageManager pm = activity.getPackageManager();
			// getPackageInfo throws NameNotFoundException when the package is absent, so the flag
			// is set only if the call returns.
			pm.getPackageInfo("com.facebook.katana", 0);
			isInstalled = true;
		}
		catch( PackageManager.NameNotFoundException e )
		{
			Log.e(this.toString(), "NameNotFoundException : " + e.toString());
		}
		
		return isInstalled ;
	}
	
	public FacebookProfile getUserProfile( Activity activity )
	{
		// When a field looks unset, an error is only logged; the singleton is returned either way.
		if( FacebookProfile.getInstance().getUserIdentifier() == "" || FacebookProfile.getInstance().getUserName() == "" || 
				FacebookProfile.getInstance().getPictureUrl() == "" )Log.e(this.toString(), "Call the method without login facebook");;
				return FacebookProfile.getInstance();
	}
	
	public void shareContent( final Activity activity , final String title , final String subTitle , final String content , final String linkUrl , final String pictureUrl , final String [] idList , final CallbackManager callbackManager , final FacebookOncompleteListener facebookOncompleteListener )
	{
		// On a login failure or exception only a toast is shown and a cancel is ignored, so the
		// caller's listener is not told about any of them; it only hears from the share helper
		// after a successful retry.
		if ( isLoginFacebook(activity) == false )
		{
			loginFacebook(activity, callbackManager, new FacebookOncompleteListener(){
				@Override
				public void onSuccess(Bundle values) {
					shareContent(activity, title, subTitle, content, linkUrl, pictureUrl, idList, callbackManager, facebookOncompleteListener);
				}

				@Override
				public void onFail() {
					Toast.makeText(activity, Utilities.getString(activity, "Login_Facebook_Failed"), Toast.LENGTH_LONG).show();
				}

				@Override
				public void onCancel() {

				}

				@Override
				public void onException(FacebookException e) {
					if (CONST.DEBUG) { Log.e("Facebook Login", e.toString() ); }
					Toast.makeText(activity, Utilities.getString(activity, "Login_Facebook_Error"), Toast.LENGTH_LONG).show();
				}});
		}
		else
		{
			// The helper is built with the activity passed in to each call.
			facebookShare = new FacebookShareContent(activity);
			// The array is copied into a list for the share helper; a null array gives an empty
			// list.
			ArrayList<String> _idList = new ArrayList<String>();
			if( idList != null )
			{
				for( int i=0 ; i<idList.length ; i++ )
				{
					_idList.add(idList[i]);
				}
			}
			facebookShare.shareContent(title, subTitle, content, linkUrl, pictureUrl, _idList, callbackManager, facebookOncompleteListener);
		}
	}
	/**
	 * The body is empty, so no photo is posted and no listener method is called.
	 */
	@Deprecated
	public void postPhoto( Activity activity , Bitmap photo , CallbackManager callbackManager , FacebookOncompleteListener facebookOncompleteListener )
	{
	}
	
	public FacebookFriendsList getFriendList( Activity activity )
	{
		// As with getUserProfile, the check only logs; the shared list object is always returned.
		if( FacebookFriendsList.getInstance().getInvitableFriendList() == null || FacebookFriendsList.getInstance().getInvitedFriendList() == null )Log.e(this.toString(), "Call the method without login facebook");
		return FacebookFriendsList.getInstance();
	}
	
	public void sendInvitation( final Activity activity, final ArrayList<String> inviteFriendList , final String inviteMessage , final CallbackManager callbackManager , final FacebookOncompleteListener facebookOncompleteListener )
	{
		// Same login-then-retry flow as shareContent; after a successful login the repeated call
		// reaches the invite branch.
		if ( isLoginFacebook(activity) == false )
		{
			loginFacebook(activity, callbackManager, new FacebookOncompleteListener(){
				@Override
				public void onSuccess(Bundle values) {
					sendInvitation(activity, inviteFriendList, inviteMessage, callbackManager, facebookOncompleteListener);
				}

				@Override
				public void onFail() {
					Toast.makeText(activity, Utilities.getString(activity, "Login_Facebook_Failed"), Toast.LENGTH_LONG).show();
				}

				@Override
				public void onCancel() {

				}

				@Override
				public void onException(FacebookException e) {
					if (CONST.DEBUG) { Log.e("Facebook Login", e.toString() ); }
					Toast.makeText(activity, Utilities.getString(activity, "Login_Facebook_Error"), Toast.LENGTH_LONG).show();
				}});
		}
		else
		{
			// The list, message and listener go to inviteFriends unchanged; a null list leads to
			// an empty recipient string there.
			FacebookInviteFriend.inviteFriends(activity, inviteFriendList, inviteMessage , callbackManager , facebookOncompleteListener );
		}
	}
}
