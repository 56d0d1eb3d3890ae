// Stand-in for the Facebook SDK's FacebookActivity: the sign-in and dialog screen. It talks to the Graph server on a
// background thread, then sets its result and finishes.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;

public class FacebookActivity extends Activity
{
	public static final String EXTRA_ACTION = "action";
	public static final String EXTRA_PARAMETERS = "parameters";
	public static final String ACTION_LOGIN = "login";
	public static final String ACTION_GAME_REQUEST = "game_request";
	public static final String ACTION_SHARE = "share";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final String action = getIntent().getStringExtra(EXTRA_ACTION);
		final Bundle parameters = getIntent().getBundleExtra(EXTRA_PARAMETERS);
		Log.d("FacebookActivity", "action : " + action);

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final Intent data = new Intent();
				final int resultCode;
				if (ACTION_GAME_REQUEST.equals(action))
					resultCode = gameRequest(parameters, data);
				else if (ACTION_SHARE.equals(action))
					resultCode = share(parameters, data);
				else
					resultCode = login(data);

				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						setResult(resultCode, data);
						finish();
					}
				});
			}
		}).start();
	}

	/**
	 * No user on the server (404) is a cancel. Other failures come back as RESULT_OK with "error".
	 */
	private int login(Intent data)
	{
		int appIdRes = getResources().getIdentifier("Facebook_App_ID", "string", getPackageName());
		Bundle query = new Bundle();
		query.putString("client_id", appIdRes == 0 ? "" : getString(appIdRes));
		// Sign-in is a single GET that sends only client_id. There is no login screen or
		// permission prompt, as there is in the real SDK.
		GraphConnection connection = GraphConnection.request("GET", "/oauth/access_token", query);

		if (connection.responseCode == 404)
			return RESULT_CANCELED;
		if (connection.errorMessage != null)
		{
			data.putExtra("error", connection.errorMessage);
			return RESULT_OK;
		}
		data.putExtra("access_token", connection.json.optString("access_token"));
		data.putExtra("user_id", connection.json.optString("user_id"));
		data.putExtra("expires_in", connection.json.optLong("expires_in"));
		return RESULT_OK;
	}

	private int gameRequest(Bundle parameters, Intent data)
	{
		GraphConnection connection = GraphConnection.request("POST", "/me/apprequests", parameters);
		if (connection.errorMessage != null)
		{
			data.putExtra("error", connection.errorMessage);
			return RESULT_OK;
		}
		ArrayList<String> to = new ArrayList<String>();
		JSONArray toArray = connection.json.optJSONArray("to");
		if (toArray != null)
		{
			for (int i = 0; i < toArray.length(); i++)
				to.add(toArray.optString(i));
		}
		data.putExtra("request", connection.json.optString("request"));
		data.putStringArrayListExtra("to", to);
		return RESULT_OK;
	}

	private int share(Bundle parameters, Intent data)
	{
		// Posts with no share dialog, so unlike the real one, a share here never ends as a cancel.
		GraphConnection connection = GraphConnection.request("POST", "/me/feed", parameters);
		if (connection.errorMessage != null)
		{
			data.putExtra("error", connection.errorMessage);
			return RESULT_OK;
		}
		data.putExtra("post_id", connection.json.optString("id"));
		return RESULT_OK;
	}
}
