// Stand-in for the GCM client library's registrar: checks the app's manifest for GCM and registers
// the device. The GCM service is played here: a registration makes an id, keeps it in this
// stand-in's SharedPreferences and delivers the REGISTRATION intent to the app's GCM receiver.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class GCMRegistrar
{
	private static final String TAG = "GCMRegistrar";

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";
	private static final String PREFS_NAME = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar()
	{
	}

	public static void checkDevice(Context context)
	{
		// Only the API level is checked, whereas the library also throws
		// UnsupportedOperationException when the Google Services Framework package is missing.
		if (Build.VERSION.SDK_INT < 8)
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
	}

	/**
	 * Throws IllegalStateException when the manifest does not define the app's C2D_MESSAGE
	 * permission or has no receiver guarded by the GCM SEND permission.
	 */
	public static void checkManifest(Context context)
	{
		String packageName = context.getPackageName();
		String permission = packageName + ".permission.C2D_MESSAGE";
		PackageInfo info = getPackageInfo(context);

		boolean defined = false;
		if (info.permissions != null)
		{
			for (PermissionInfo permissionInfo : info.permissions)
			{
				if (permission.equals(permissionInfo.name))
					defined = true;
			}
		}
		if (!defined)
			throw new IllegalStateException("Application does not define permission " + permission);

		if (findReceivers(info).isEmpty())
			throw new IllegalStateException("No receiver allowed to receive " + PERMISSION_SEND);
	}

	public static String getRegistrationId(Context context)
	{
		// There is no app-version check, whereas the library gives an empty id after an app
		// update; this stub keeps the stored one.
		return getPrefs(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, final String senderId)
	{
		final Context appContext = context.getApplicationContext();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The id is made on the device with no network call, whereas the library asks the
				// GCM service and waits for its reply; senderId is only logged.
				String registrationId = "APA91" + UUID.randomUUID().toString().replace("-", "");
				getPrefs(appContext).edit().putString(PROPERTY_REG_ID, registrationId).commit();
				Log.d(TAG, "registered for sender " + senderId + ": " + registrationId);

				String packageName = appContext.getPackageName();
				for (String receiver : findReceivers(getPackageInfo(appContext)))
				{
					Intent intent = new Intent(ACTION_REGISTRATION);
					intent.setClassName(packageName, receiver);
					intent.addCategory(packageName);
					intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
					appContext.sendBroadcast(intent);
				}
			}
		}).start();
	}

	private static SharedPreferences getPrefs(Context context)
	{
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static PackageInfo getPackageInfo(Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_PERMISSIONS | PackageManager.GET_RECEIVERS);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new IllegalStateException("Could not get info for package " + context.getPackageName());
		}
	}

	/**
	 * The app's receivers that only GCM may send to.
	 */
	private static List<String> findReceivers(PackageInfo info)
	{
		List<String> receivers = new ArrayList<String>();
		if (info.receivers != null)
		{
			for (ActivityInfo receiver : info.receivers)
			{
				if (PERMISSION_SEND.equals(receiver.permission))
					receivers.add(receiver.name);
			}
		}
		return receivers;
	}
}
