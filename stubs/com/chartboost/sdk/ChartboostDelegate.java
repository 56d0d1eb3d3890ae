// Stand-in for the Chartboost SDK's ChartboostDelegate: ad events, which do nothing unless
// overridden.
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

public abstract class ChartboostDelegate
{
	public void didDisplayInterstitial(String location)
	{
	}

	public void didClickInterstitial(String location)
	{
	}

	public void didCloseInterstitial(String location)
	{
	}

	public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error)
	{
	}
}
