// Stand-in for the AdWords conversion tracking SDK's AdWordsConversionReporter: records each
// report in EVENTS as "<conversion id>/<label>:<value>" and logs it.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdWordsConversionReporter
{
	public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

	public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable)
	{
		// Nothing goes over the network here, unlike the SDK, which pings Google's conversion
		// server.
		String event = conversionId + "/" + label + ":" + value;
		Log.d("AdWordsConversion", event + " repeatable " + isRepeatable);
		EVENTS.add(event);
	}

	public static void reportWithConversionId(Context context, String conversionId, String label, String value, String currencyCode,
			boolean isRepeatable)
	{
		String event = conversionId + "/" + label + ":" + value;
		Log.d("AdWordsConversion", event + " " + currencyCode + " repeatable " + isRepeatable);
		EVENTS.add(event);
	}
}
