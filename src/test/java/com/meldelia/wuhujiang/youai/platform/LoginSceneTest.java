/*
 * Builds GameActivity against the SDK server with default data, calls showLoginScene with Lua
 * callback 7, and follows the LoginView it starts. It checks that setup logged a KeyHash entry and
 * that LoginView loads a bitmap background into the first child of mainLayout. It also checks that
 * DrariLioInfo then holds a token, the Facebook app id and the normal-login switch from the
 * server, and that the background is saved as login_bg_en.png in the files directory.
 */
package com.meldelia.wuhujiang.youai.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.drarilio.TestSupport;
import com.drarilio.login.DrariLioInfo;
import com.drarilio.tool.Utilities;
import com.meldelia.bfjg.drarilio.GameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class LoginSceneTest {
    private SdkServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.start(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showLoginSceneLoadsTheLoginScreenFromTheServer() throws Exception {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertTrue(ShadowLog.getLogsForTag("KeyHash:").size() > 0);
        Bundle params = new Bundle();
        params.putInt("luaCallbackFunction", 7);
        game.getPlatform().showLoginScene(params);

        // showLoginScene starts LoginView for a result, and that intent is reused to build a real
        // LoginView.
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(LoginView.class.getName(), started.getComponent().getClassName());
        final LoginView login = Robolectric.buildActivity(LoginView.class, started).setup().get();
        // The layout id is looked up by the name "mainLayout" through Utilities.getItemID.
        final RelativeLayout root = (RelativeLayout) login.findViewById(Utilities.getItemID(login, "mainLayout"));
        // The background loads asynchronously, so the test polls until the first child of the
        // layout shows a BitmapDrawable.
        TestSupport.waitFor("the background picture", () -> ((ImageView) root.getChildAt(0)).getDrawable() instanceof BitmapDrawable);

        assertNotNull(DrariLioInfo.getInstance().getDrarilioToken());
        // These values come from the server's default data.
        assertEquals("100000000000001", DrariLioInfo.getInstance().getFacebookAppID());
        assertEquals("1", DrariLioInfo.getInstance().getNormalLoginSwitch());
        assertTrue(new File(login.getFilesDir(), "login_bg_en.png").exists());
    }
}
