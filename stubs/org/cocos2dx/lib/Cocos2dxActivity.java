// Stand-in for Cocos2d-x's Cocos2dxActivity: the game's host activity. There is no GL thread here,
// so work meant for it runs on the UI thread.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity
{
	public void runOnGLThread(Runnable runnable)
	{
		runOnUiThread(runnable);
	}
}
