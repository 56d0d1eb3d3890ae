// Stand-in for the Facebook SDK's GraphRequest: a GET on the Graph server, run on a background thread, answered on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest
{
	public interface Callback
	{
		void onCompleted(GraphResponse response);
	}

	public interface GraphJSONObjectCallback
	{
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken accessToken;
	private final String graphPath;
	private final Callback callback;
	private Bundle parameters = new Bundle();

	private GraphRequest(AccessToken accessToken, String graphPath, Callback callback)
	{
		this.accessToken = accessToken;
		this.graphPath = graphPath.startsWith("/") ? graphPath : "/" + graphPath;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback)
	{
		return new GraphRequest(accessToken, "/me", new Callback()
		{
			@Override
			public void onCompleted(GraphResponse response)
			{
				callback.onCompleted(response.getJSONObject(), response);
			}
		});
	}

	public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback)
	{
		return new GraphRequest(accessToken, graphPath, callback);
	}

	public void setParameters(Bundle parameters)
	{
		this.parameters = parameters;
	}

	/**
	 * Returns nothing, unlike the real SDK's executeAsync, which returns a GraphRequestAsyncTask.
	 * Here the callback always runs on the main looper.
	 */
	public void executeAsync()
	{
		final Bundle query = new Bundle(parameters);
		if (accessToken != null)
			query.putString("access_token", accessToken.getToken());
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final GraphResponse response = GraphConnection.request("GET", graphPath, query).toResponse();
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						callback.onCompleted(response);
					}
				});
			}
		}).start();
	}
}
