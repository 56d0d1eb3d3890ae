// Stand-in for the Chartboost SDK's Chartboost: records each call in EVENTS ("name" or
// "name:location") and logs it. It has no ads, so showing an interstitial reports NO_AD_FOUND to
// the delegate on the main looper.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.chartboost.sdk.Model.CBError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Chartboost
{
	public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

	private static ChartboostDelegate delegate;

	private static void record(String event)
	{
		Log.d("Chartboost", event);
		EVENTS.add(event);
	}

	public static void startWithAppId(Activity activity, String appId, String appSignature)
	{
		record("startWithAppId:" + appId);
	}

	public static void setDelegate(ChartboostDelegate chartboostDelegate)
	{
		delegate = chartboostDelegate;
	}

	public static void onCreate(Activity activity)
	{
		record("onCreate");
	}

	public static void onStart(Activity activity)
	{
		record("onStart");
	}

	public static void onResume(Activity activity)
	{
		record("onResume");
	}

	public static void onPause(Activity activity)
	{
		record("onPause");
	}

	public static void onStop(Activity activity)
	{
		record("onStop");
	}

	public static void onDestroy(Activity activity)
	{
		record("onDestroy");
	}

	/**
	 * No interstitial is ever on screen, so the back key is never used here.
	 */
	public static boolean onBackPressed()
	{
		return false;
	}

	public static void cacheInterstitial(String location)
	{
		record("cacheInterstitial:" + location);
	}

	public static void cacheMoreApps(String location)
	{
		record("cacheMoreApps:" + location);
	}

	public static void showInterstitial(final String location)
	{
		record("showInterstitial:" + location);
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (delegate != null)
					delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
			}
		});
	}

	public static void showMoreApps(String location)
	{
		record("showMoreApps:" + location);
	}
}
