// Stand-in for the Facebook SDK's LoginManager: starts FacebookActivity for sign-in and turns its result into the
// current AccessToken and a FacebookCallback<LoginResult> call.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;
import java.util.Date;

public class LoginManager
{
	public static final int LOGIN_REQUEST_CODE = 64206;

	private static LoginManager instance;

	public static synchronized LoginManager getInstance()
	{
		if (instance == null)
			instance = new LoginManager();
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback)
	{
		callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.Callback()
		{
			@Override
			public boolean onActivityResult(int resultCode, Intent data)
			{
				if (data != null && data.hasExtra("error"))
				{
					callback.onError(new FacebookException(data.getStringExtra("error")));
				}
				else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("access_token"))
				{
					Date expires = new Date(System.currentTimeMillis() + data.getLongExtra("expires_in", 0) * 1000L);
					AccessToken accessToken = new AccessToken(data.getStringExtra("access_token"), data.getStringExtra("user_id"), expires);
					AccessToken.setCurrentAccessToken(accessToken);
					callback.onSuccess(new LoginResult(accessToken));
				}
				else
				{
					callback.onCancel();
				}
				return true;
			}
		});
	}

	/**
	 * The permissions are not sent: the Graph server stand-in grants every sign-in the same access.
	 */
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions)
	{
		Intent intent = new Intent(activity, FacebookActivity.class);
		intent.putExtra(FacebookActivity.EXTRA_ACTION, FacebookActivity.ACTION_LOGIN);
		activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
	}

	public void logOut()
	{
		// Only the token is cleared. The real LoginManager also clears the current Profile.
		AccessToken.setCurrentAccessToken(null);
	}
}
