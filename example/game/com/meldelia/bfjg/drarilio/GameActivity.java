package com.meldelia.bfjg.drarilio;

import android.content.Intent;
import android.os.Bundle;

import com.meldelia.wuhujiang.youai.platform.ChannelDrarilioPlatform;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Example game host: does the Cocos2d-x game's part and no more. It creates the channel plug-in,
 * sets it up and forwards the activity's results and life cycle to it; Lua's calls are made on
 * getPlatform() with Bundles.
 */
public class GameActivity extends Cocos2dxActivity
{
    private ChannelDrarilioPlatform platform;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        platform = new ChannelDrarilioPlatform();
        platform.initSDK(this);
    }

    public ChannelDrarilioPlatform getPlatform()
    {
        return platform;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        platform.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        platform.resume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        platform.pause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        platform.destroy();
    }
}
