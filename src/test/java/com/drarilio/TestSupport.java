package com.drarilio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import com.appsflyer.AppsFlyerLib;
import com.chartboost.sdk.Chartboost;
import com.drarilio.login.CONST;
import com.drarilio.login.DrarilioLogin;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.facebook.appevents.AppEventsLogger;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import sdkserver.SdkServer;

/** Shared set-up for the tests: the server stand-in, fresh singletons, waiting on async work. */
public final class TestSupport {
    private static final String[] SINGLETONS = {
            "com.drarilio.login.DrariLioInfo", "com.drarilio.login.Storage", "com.drarilio.network.ConnectEngine",
            "com.drarilio.tool.ProcessEngine", "com.drarilio.invite.InviteBundle", "com.drarilio.tool.AppLaunch",
            "com.drarilio.facebook.FacebookProcess", "com.drarilio.facebook.FacebookProfile",
            "com.drarilio.facebook.FacebookFriendsList", "com.drarilio.tool.Permission", "com.drarilio.gamepay.GamePay",
            "com.drarilio.gamepay.PreviousOrder", "com.drarilio.payment.PaymentInfo", "com.facebook.login.LoginManager"};

    private TestSupport() {
    }

    /** Starts the server stand-in (optionally with another data file) and clears what earlier tests left. */
    public static SdkServer start(String dataFile) throws Exception {
        for (String name : SINGLETONS) setStatic(Class.forName(name), "instance", null);
        setStatic(Class.forName("com.facebook.AccessToken"), "currentAccessToken", null);
        setStatic(Class.forName("com.facebook.FacebookSdk"), "initialized", false);
        setStatic(Class.forName("com.meldelia.wuhujiang.message.SDKHelper"), "gameResumed", false);
        DrarilioLogin.registerDialog = null;
        CONST.APP_LANGUAGE = "en";
        CONST.DEBUG = true;
        Cocos2dxLuaJavaBridge.CALLS.clear();
        AppEventsLogger.LOGGED_EVENTS.clear();
        AppsFlyerLib.EVENTS.clear();
        AdWordsConversionReporter.EVENTS.clear();
        Chartboost.EVENTS.clear();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device42");
        // An installed app always has a signing certificate; Robolectric's package has none.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3})};
        return SdkServer.start(dataFile);
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper, letting background threads work, until the condition holds (10 s at most). */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Runs the activity that host started for a result (a stand-in's sign-in or dialog page) until it
     * finishes, then hands its result back to host.
     */
    public static void completeStartedForResult(Activity host) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        final Activity page = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                .asSubclass(Activity.class), started.intent).setup().get();
        waitFor("the started page to finish", page::isFinishing);
        shadowOf(host).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    /** Clicks the view whose tag is the given action (DrarilioLogin's buttons carry their Action as tag). */
    public static void click(Activity activity, Object tag) {
        View view = activity.getWindow().getDecorView().findViewWithTag(tag);
        if (view == null) fail("no view tagged " + tag);
        view.performClick();
    }

    /** All texts shown under a view, for checking what a screen holds. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof android.widget.TextView) texts.add(((android.widget.TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
