// Stand-in for the Facebook SDK's FacebookSdk: remembers that it was initialised and the dialog theme.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk
{
	private static boolean initialized = false;
	private static int webDialogTheme = 0;

	public static synchronized void sdkInitialize(Context context)
	{
		Log.d("FacebookSdk", "sdkInitialize");
		initialized = true;
	}

	public static synchronized boolean isInitialized()
	{
		return initialized;
	}

	public static void setWebDialogTheme(int theme)
	{
		webDialogTheme = theme;
	}
}
