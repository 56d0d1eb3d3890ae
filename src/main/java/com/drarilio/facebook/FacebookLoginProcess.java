/*
 * Logs in to Facebook, then runs three asynchronous steps in a fixed chain: login, a Graph "me"
 * request for the user profile, the "/me/invitable_friends" list, then the "/me/friends" list.
 * Each step starts the next from its own callback. The results fill the shared FacebookProfile and
 * FacebookFriendsList singletons. The shared field inviteMode is set before each list request,
 * because the request uses it as its path and the callback uses it to choose which list receives
 * the parsed friends. Every ending goes through loginCompeletely, which posts a code to
 * loginHandler, and the handler calls the listener.
 */
package com.drarilio.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.drarilio.login.CONST;
import com.drarilio.login.DrariLioInfo;
import com.drarilio.tool.Utilities;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginProcess
{
	private Activity activity;
	private CallbackManager callbackManager ;
	private FacebookOncompleteListener loginOncompleteListener ;
	/**
	 * Set in the invitable-friends callback and reused by the friends callback, so the second
	 * request adds to the same object.
	 */
	private FacebookFriendsList facebookFriendList ;
	/**
	 * Overwritten for each parsed entry; each entry gets a new profile object that is then handed
	 * to the list.
	 */
	private FacebookProfile friendProfile ;
	private FacebookProfile userProfile = null ;
	private String inviteMode ;
	
	/**
	 * Only stores the arguments; nothing runs until executeLogin is called.
	 */
	public FacebookLoginProcess(Activity activity, CallbackManager callbackManager, FacebookOncompleteListener loginOncompleteListener )
	{
		this.activity = activity;
		this.callbackManager = callbackManager ;
		this.loginOncompleteListener = loginOncompleteListener ;
	}
	
	public void executeLogin()
	{
		// The SDK is initialized before LoginManager is used; the web dialog theme is looked up by
		// the style name "RequestDialog".
		FacebookSdk.sdkInitialize(activity.getApplicationContext());
		FacebookSdk.setWebDialogTheme(Utilities.getStyleID(activity, "RequestDialog"));
		LoginManager fbLoginManager = LoginManager.getInstance();
		// Login results are delivered through callbackManager, so the activity must forward
		// onActivityResult to it or FBCallback never runs.
		fbLoginManager.registerCallback(callbackManager, new FBCallback());
		fbLoginManager.logInWithReadPermissions(activity, Arrays.asList("public_profile" , "user_friends" , "email"));
	}
	
	private void processLoginResult( AccessToken accessToken )
	{
		executeProfile( accessToken );
	}
	
	private void executeProfile( final AccessToken accessToken )
	{
		// The "me" request asks for the fields listed in the Bundle below; its callback runs once
		// the asynchronous call finishes.
		GraphRequest request = GraphRequest.newMeRequest(accessToken,
			new GraphRequest.GraphJSONObjectCallback(){
				@SuppressWarnings("static-access")
				@Override
				public void onCompleted(JSONObject json, GraphResponse response)
				{
					Log.d(this.toString(), "accessToken received");
					if (CONST.DEBUG) { Log.d(this.toString(), "Friend's list response : " + response); }

					if (response.getError() == null)
					{
						try
						{
							// The profile is the shared singleton, so these setters overwrite
							// whatever an earlier login stored.
							userProfile = FacebookProfile.getInstance();
							userProfile.setUserIdentifier(json.optString("id"));
							userProfile.setUserName(json.optString("name"));
							// A missing id or name becomes "" through optString, but a missing
							// picture or data object makes getJSONObject throw, which takes the
							// 10904 path.
							userProfile.setPictureUrl(json.getJSONObject("picture").getJSONObject("data").optString("url"));
							
							// The mode must be set before the list request is built, because it
							// becomes the Graph path.
							inviteMode = "/me/invitable_friends";
							executeInvitableFriendList(accessToken.getCurrentAccessToken());
							
						} catch (JSONException e)
						{
							Log.e(this.toString(), "JSONException From user's profile: " + e.toString());
							e.printStackTrace();
							loginCompeletely( 10904 );
						}
					}
					else
					{
						if (CONST.DEBUG) { Log.e(this.toString(), "executeProfile error : " + response.getError().getErrorMessage()); }
						loginCompeletely( 10903 );
					}
				}
			}
		);
		
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id , name , picture , email , birthday");
		request.setParameters(parameters);
		request.executeAsync();
	}
	
	private void executeInvitableFriendList( AccessToken accessToken )
	{
		GraphRequest request = GraphRequest.newGraphPathRequest(accessToken,
			inviteMode ,
			new GraphRequest.Callback(){
				@Override
				public void onCompleted( GraphResponse response )
				{
					if (CONST.DEBUG) { Log.d(this.toString(), "Friend's list response : " + response); }
					
					if (response.getError() == null)
					{
						facebookFriendList = FacebookFriendsList.getInstance();
						// clear is called only here, before the first list is filled; the later
						// "/me/friends" step adds without clearing again.
						facebookFriendList.clear();
						try
						{
							JSONArray friendsList = response.getJSONObject().getJSONArray("data");
							for (int i=0; i < friendsList.length(); i++)
							{
								JSONObject friendsObj = friendsList.getJSONObject(i);
								friendProfile = new FacebookProfile();
								friendProfile.setUserIdentifier(friendsObj.optString("id"));
								friendProfile.setUserName(friendsObj.optString("name"));
								friendProfile.setPictureUrl(friendsObj.getJSONObject("picture").getJSONObject("data").optString("url"));
								
								// At this point inviteMode is still "/me/invitable_friends", so
								// entries go to the invitable list.
								if ( inviteMode.equalsIgnoreCase("/me/invitable_friends"))
								{
									facebookFriendList.addInvitableFriendToList(friendProfile);
								}
								else if ( inviteMode.equalsIgnoreCase("/me/friends"))
								{
									facebookFriendList.addInvitedFriendToList(friendProfile);
								}
							}
							
							// The mode is switched before the next request starts, so the friends
							// callback files its entries in the invited list.
							inviteMode = "/me/friends" ;
							executeInvitedFriendList(AccessToken.getCurrentAccessToken());
							
						}
						catch( JSONException e)
						{
							Log.e(this.toString(), "JSONException From friend's list : " + e.toString());
							e.printStackTrace();
							loginCompeletely( 10904 );
						}
					}
					else
					{
						if (CONST.DEBUG) { Log.e(this.toString(), "executeInvitableFriendList error : " + response.getError().getErrorMessage()); }
						loginCompeletely( 10903 );
					}
				}
			}
		);
		
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id , name , picture");
		// Only the "data" array of this single response is read, so at most one page of up to 1000
		// friends is stored.
		parameters.putString("limit" , "1000");
		request.setParameters(parameters);
		request.executeAsync();
	}
	
	private void executeInvitedFriendList( AccessToken accessToken )
	{
		GraphRequest request = GraphRequest.newGraphPathRequest(accessToken,
			inviteMode ,
			new GraphRequest.Callback(){
				@Override
				public void onCompleted( GraphResponse response )
				{
					if (CONST.DEBUG) { Log.d(this.toString(), "Friend's list response : " + response); }
					
					if (response.getError() == null)
					{
						try
						{
							// Parsing matches the invitable step, but inviteMode is now
							// "/me/friends", so each entry goes through addInvitedFriendToList.
							JSONArray friendsList = response.getJSONObject().getJSONArray("data");
							for (int i=0; i < friendsList.length(); i++)
							{
								JSONObject friendsObj = friendsList.getJSONObject(i);
								friendProfile = new FacebookProfile();
								friendProfile.setUserIdentifier(friendsObj.optString("id"));
								friendProfile.setUserName(friendsObj.optString("name"));
								friendProfile.setPictureUrl(friendsObj.getJSONObject("picture").getJSONObject("data").optString("url"));
								
								if ( inviteMode.equalsIgnoreCase("/me/invitable_friends"))
								{
									facebookFriendList.addInvitableFriendToList(friendProfile);
								}
								else if ( inviteMode.equalsIgnoreCase("/me/friends"))
								{
									facebookFriendList.addInvitedFriendToList(friendProfile);
								}
							}
							
							// Success is reported only after the profile and both friend lists
							// have been parsed; any earlier error ends the chain with 10903 or
							// 10904.
							loginCompeletely( 10901 );
							
						}
						catch( JSONException e)
						{
							Log.e(this.toString(), "JSONException From friend's list : " + e.toString());
							e.printStackTrace();
							loginCompeletely( 10904 );
						}
					}
					else
					{
						if (CONST.DEBUG) { Log.e(this.toString(), "executeInvitedFriendList error : " + response.getError().getErrorMessage()); }
						loginCompeletely( 10903 );
					}
				}
			}
		);
		
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id , name , picture");
		parameters.putString("limit" , "1000");
		request.setParameters(parameters);
		request.executeAsync();
	}
	
	/**
	 * Receives the LoginManager outcome and either starts the profile request or ends the chain
	 * with a cancel or fail code.
	 */
	private class FBCallback implements FacebookCallback<LoginResult>
	{
		@Override
		public void onSuccess(LoginResult result)
		{
			Log.i(this.toString(), "Login Success:" + result);
			// The token string is stored in DrariLioInfo before the profile request starts.
			DrariLioInfo.getInstance().setAccessToken(result.getAccessToken().getToken());
			processLoginResult(result.getAccessToken());
		}

		@Override
		public void onCancel()
		{
			Log.i(this.toString(), "Login Cancel");
			loginCompeletely( 10902 );
		}
	
		@Override
		public void onError(FacebookException e)
		{
			Log.e(this.toString(), "Login Error:" + e.toString());
			// On a login error the session is logged out before the fail code is posted.
			if (LoginManager.getInstance() != null)
			{
				LoginManager.getInstance().logOut();
			}
			loginCompeletely( 10903 );
		}
	}
	
	/**
	 * All outcomes go through the handler, so the listener runs on the handler's thread and not on
	 * the Graph callback thread.
	 */
	private void loginCompeletely(int result)
	{
		loginHandler.sendEmptyMessage(result);
	}
	
	// 10901 success, 10902 cancel, 10903 fail, 10904 exception
	private Handler loginHandler = new Handler(){

		// The Handler is bound to the Looper of the thread that constructed this object. Unknown
		// codes are ignored.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 10901:
				if(loginOncompleteListener != null)
					loginOncompleteListener.onSuccess(null);
				break;
			case 10902:
				if(loginOncompleteListener != null)
					loginOncompleteListener.onCancel();
				break;
			case 10903:
				if(loginOncompleteListener != null)
					loginOncompleteListener.onFail();
				break;
			case 10904:
				if(loginOncompleteListener != null)
					loginOncompleteListener.onException(new FacebookException(Utilities.getString(activity, "Login_Facebook_Error")));
				break;
			default:
				break;
			}
		}
		
	};
	
}
