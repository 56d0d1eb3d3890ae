// Stand-in for the Chartboost SDK's CBError: why an ad could not be shown.
package com.chartboost.sdk.Model;

public class CBError
{
	public enum CBImpressionError
	{
		NO_AD_FOUND
	}
}
