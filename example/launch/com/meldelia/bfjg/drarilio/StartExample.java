package com.meldelia.bfjg.drarilio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarilio.login.DrarilioLogin;
import com.drarilio.login.GCMIntentService;
import com.meldelia.wuhujiang.youai.platform.LoginView;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import sdkserver.SdkServer;

/**
 * Starts the example under Robolectric, as a phone would run it: the server stand-in comes up, the
 * game activity sets up the plug-in, Lua's showLoginScene opens the login screen, which loads its
 * token, settings and background. It prints what the screen holds and saves a picture of it, then
 * logs in as a guest, enters the game and prints what reached Lua.
 * Run: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        SdkServer server = SdkServer.start(System.getProperty("sdk.data"));
        // What a device has and Robolectric's does not: an Android id and a signed package.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.meldelia.bfjg.drarilio")
                .signatures = new Signature[]{new Signature(new byte[]{1})};

        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        Bundle params = new Bundle();
        params.putInt("luaCallbackFunction", 1);
        game.getPlatform().showLoginScene(params);

        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        final LoginView login = Robolectric.buildActivity(LoginView.class, started.intent).setup().get();
        final ViewGroup root = (ViewGroup) login.getWindow().getDecorView();
        waitFor(() -> new File(login.getFilesDir(), "login_bg_en.png").exists()
                && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        // Robolectric records the service that push registration starts; run it as the system would.
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(GCMIntentService.class, registration).create().get().onHandleIntent(registration);
        waitFor(() -> !DrarilioLogin.registerDialog.isShowing());

        System.out.println("Login screen holds:");
        print(root, "  ");
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/example-login.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the login screen: target/example-login.png");

        root.findViewWithTag(DrarilioLogin.Action.FREE_LOGIN).performClick();
        waitFor(() -> root.findViewWithTag(DrarilioLogin.Action.ENTER_GAME).isShown());
        root.findViewWithTag(DrarilioLogin.Action.ENTER_GAME).performClick();
        waitFor(login::isFinishing);
        shadowOf(game).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        waitFor(() -> !Cocos2dxLuaJavaBridge.CALLS.isEmpty());
        System.out.println("Reached Lua: " + Cocos2dxLuaJavaBridge.CALLS);
        server.stop();
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String tag = view.getTag() != null ? " [" + view.getTag() + "]" : "";
        System.out.println(indent + view.getClass().getSimpleName() + tag + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("the example did not get there in 15 s");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
