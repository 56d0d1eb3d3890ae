// Stand-in for the game host's SDKHelper: holds work for Lua until the game activity is resumed.
package com.meldelia.wuhujiang.message;

import java.util.ArrayList;
import java.util.List;

public class SDKHelper
{
	private static boolean gameResumed = false;
	private static final List<Runnable> pending = new ArrayList<Runnable>();

	/**
	 * Runs at once when the game activity is resumed, else when it is next resumed.
	 */
	public static void runAfterResume(Runnable runnable)
	{
		synchronized (pending)
		{
			if (!gameResumed)
			{
				pending.add(runnable);
				return;
			}
		}
		runnable.run();
	}

	public static void onGameResume()
	{
		List<Runnable> toRun;
		synchronized (pending)
		{
			gameResumed = true;
			toRun = new ArrayList<Runnable>(pending);
			pending.clear();
		}
		for (Runnable runnable : toRun)
		{
			runnable.run();
		}
	}

	public static void onGamePause()
	{
		synchronized (pending)
		{
			gameResumed = false;
		}
	}
}
