// Stand-in for the game host's SDKAbstract: the base of a channel plug-in. Lua calls the plug-in
// with Bundles, and the plug-in answers Lua through sendDataToLua.
package com.meldelia.wuhujiang.platform;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.meldelia.wuhujiang.message.SDKHelper;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SDKAbstract
{
	public abstract int getSDKType();

	public abstract void initSDK(Context context);

	public abstract void showLoginScene(Bundle params);

	public abstract void showPayScene(Bundle params);

	public abstract void switchAccount(Bundle params);

	public abstract void loginServer(Bundle params);

	public abstract void loginGame(Bundle params);

	public abstract void googleObb(Bundle params);

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	public void destroy()
	{
	}

	public void resume()
	{
		SDKHelper.onGameResume();
	}

	public void pause()
	{
		SDKHelper.onGamePause();
	}

	/**
	 * Sends data to the Lua function luaCallBackFunction as a JSON object string, on the GL thread.
	 * An id of 0 sends nothing.
	 */
	public void sendDataToLua(Cocos2dxActivity activity, final int luaCallBackFunction, HashMap<String, String> data)
	{
		JSONObject jsonObject = new JSONObject();

		for (Map.Entry<String, String> item : data.entrySet())
		{
			try
			{
				jsonObject.put(item.getKey(), item.getValue());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		final String jsonData = jsonObject.toString();

		if (luaCallBackFunction != 0)
			activity.runOnGLThread(new Runnable()
			{
				@Override
				public void run()
				{
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallBackFunction, jsonData);
				}
			});
	}
}
