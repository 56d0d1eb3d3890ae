/*
 * Tells the GCM broadcast receiver which intent service class, named by this string, should handle
 * its messages.
 */
package com.drarilio.login;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class MyGCMBroadcastReceiver extends GCMBroadcastReceiver
{
	@Override
	protected String getGCMIntentServiceClassName(Context context)
	{
		return "com.drarilio.login.GCMIntentService";
	}
}
