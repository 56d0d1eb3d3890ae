// Stand-in for the Facebook SDK's GameRequestDialog: sends the request through FacebookActivity (POST /me/apprequests)
// and reports the result through the CallbackManager.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog
{
	public static final int GAME_REQUEST_CODE = 64213;

	private final Activity activity;

	public static final class Result
	{
		private final String requestId;
		private final List<String> requestRecipients;

		Result(String requestId, List<String> requestRecipients)
		{
			this.requestId = requestId;
			this.requestRecipients = requestRecipients;
		}

		public String getRequestId()
		{
			return requestId;
		}

		public List<String> getRequestRecipients()
		{
			return requestRecipients;
		}
	}

	public GameRequestDialog(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * The stand-in's FacebookActivity is always there to show the request.
	 */
	public static boolean canShow()
	{
		return true;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback)
	{
		callbackManager.registerCallback(GAME_REQUEST_CODE, new CallbackManager.Callback()
		{
			@Override
			public boolean onActivityResult(int resultCode, Intent data)
			{
				if (data != null && data.hasExtra("error"))
				{
					callback.onError(new FacebookException(data.getStringExtra("error")));
				}
				else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("request"))
				{
					ArrayList<String> to = data.getStringArrayListExtra("to");
					callback.onSuccess(new Result(data.getStringExtra("request"), to));
				}
				else
				{
					callback.onCancel();
				}
				return true;
			}
		});
	}

	public void show(GameRequestContent content)
	{
		Bundle parameters = new Bundle();
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null)
			parameters.putString("access_token", accessToken.getToken());
		// A null message goes into the parameters as is, whereas the SDK checks the content before
		// showing and rejects a request that has no message.
		parameters.putString("message", content.getMessage());
		parameters.putString("to", content.getTo());

		Intent intent = new Intent(activity, FacebookActivity.class);
		intent.putExtra(FacebookActivity.EXTRA_ACTION, FacebookActivity.ACTION_GAME_REQUEST);
		intent.putExtra(FacebookActivity.EXTRA_PARAMETERS, parameters);
		activity.startActivityForResult(intent, GAME_REQUEST_CODE);
	}
}
