// Stand-in for the Chartboost SDK's CBLocation: named places in the game where ads are shown.
package com.chartboost.sdk;

public class CBLocation
{
	public static final String LOCATION_DEFAULT = "Default";
	public static final String LOCATION_GAME_SCREEN = "Game Screen";
}
