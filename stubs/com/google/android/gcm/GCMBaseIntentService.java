// Stand-in for the GCM client library's GCMBaseIntentService: hands each intent from the GCM
// receiver to the app's callbacks (a message, or the result of a registration).
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService
{
	private static final String TAG = "GCMBaseIntentService";

	protected GCMBaseIntentService()
	{
		super("GCMIntentService");
	}

	/**
	 * Runs on the service's worker thread; public so a test can run an intent on its own thread.
	 */
	@Override
	public final void onHandleIntent(Intent intent)
	{
		Context context = getApplicationContext();
		String action = intent.getAction();
		Log.d(TAG, "onHandleIntent " + action);

		if (GCMRegistrar.ACTION_RECEIVE.equals(action))
		{
			onMessage(context, intent);
		}
		else if (GCMRegistrar.ACTION_REGISTRATION.equals(action))
		{
			String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
			String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);

			if (registrationId != null)
				onRegistered(context, registrationId);
			else if (unregistered != null)
				onUnregistered(context, unregistered);
			else if (error != null)
				onError(context, error);
		}
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onError(Context context, String errorId);
}
