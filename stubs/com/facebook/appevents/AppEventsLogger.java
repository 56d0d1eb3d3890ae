// Stand-in for the Facebook SDK's AppEventsLogger: logs each app event and records it in LOGGED_EVENTS; sends nothing.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger
{
	public static final List<String> LOGGED_EVENTS = Collections.synchronizedList(new ArrayList<String>());

	public static void activateApp(Context context, String applicationId)
	{
		record("activateApp " + applicationId);
	}

	public static AppEventsLogger newLogger(Context context)
	{
		return new AppEventsLogger();
	}

	public void logEvent(String eventName)
	{
		record("event " + eventName);
	}

	public void logEvent(String eventName, Bundle parameters)
	{
		record("event " + eventName + " " + parameters);
	}

	public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters)
	{
		// The parameters bundle is left out of the record. The real logger sends it with the
		// purchase.
		record("purchase " + purchaseAmount.toPlainString() + " " + currency.getCurrencyCode());
	}

	private static void record(String entry)
	{
		Log.d("AppEventsLogger", entry);
		LOGGED_EVENTS.add(entry);
	}
}
