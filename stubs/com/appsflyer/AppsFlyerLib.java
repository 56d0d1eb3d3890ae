// Stand-in for the AppsFlyer SDK's AppsFlyerLib: records each call in EVENTS ("name" or
// "name:value", trackEvent as "trackEvent:<event name>") and logs it.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib
{
	public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

	private static void record(String event)
	{
		Log.d("AppsFlyerLib", event);
		EVENTS.add(event);
	}

	public static void setAppsFlyerKey(String key)
	{
		record("setAppsFlyerKey:" + key);
	}

	public static void sendTracking(Context context)
	{
		record("sendTracking");
	}

	public static void trackEvent(Context context, String eventName, Map<String, Object> eventValues)
	{
		Log.d("AppsFlyerLib", eventName + " " + eventValues);
		EVENTS.add("trackEvent:" + eventName);
	}

	public static void setCurrencyCode(String currencyCode)
	{
		record("setCurrencyCode:" + currencyCode);
	}
}
