// Stand-in for Google Play services' ConnectionResult: a failed connection, with the activity that
// lets the user resolve it (add or pick a Google account) when there is one.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult
{
	private final Intent resolution;

	public ConnectionResult(Intent resolution)
	{
		this.resolution = resolution;
	}

	public boolean hasResolution()
	{
		return resolution != null;
	}

	/**
	 * Starts the resolution; its result comes back to the activity's onActivityResult with
	 * requestCode.
	 */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
	{
		activity.startActivityForResult(resolution, requestCode);
	}
}
