// Stand-in for the GCM client library's GCMBroadcastReceiver: passes each GCM intent (message or
// registration result) on to the app's intent service.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GCMBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		String className = getGCMIntentServiceClassName(context);
		Log.d("GCMBroadcastReceiver", "onReceive " + intent.getAction() + " -> " + className);

		Intent service = new Intent(intent);
		service.setClassName(context, className);
		context.startService(service);
	}

	protected String getGCMIntentServiceClassName(Context context)
	{
		return context.getPackageName() + ".GCMIntentService";
	}
}
