/*
 * Tests the GCM push path. A broadcast reaches the app's receiver, which starts GCMIntentService,
 * and runService then builds that service and calls onHandleIntent on the test thread, so the
 * effects can be checked right away. The tests cover the posted notification, how the push
 * preferences shape it, and the dismissal of the static DrarilioLogin.registerDialog on
 * registration and on its failure. tearDown resets that static so no dialog leaks into the next
 * test.
 */
package com.drarilio.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.drarilio.TestSupport;
import com.drarilio.tool.CustomProgressDialog;
import com.google.android.gcm.GCMRegistrar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private Application app;
    private NotificationManager nm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The c2dm SEND permission is granted before any broadcast is sent.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
    }

    @After
    public void tearDown() {
        // registerDialog is static, so it would otherwise outlive the test.
        DrarilioLogin.registerDialog = null;
    }

    @Test
    public void receivedMessagePostsNotificationOpeningItsUrl() throws Exception {
        List<Notification> posted = deliver("Gift for you", "http://img.sdk.example/news");

        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        // The title is the fixed "Drarilio Game" and the text is the message.
        assertEquals("Drarilio Game", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Gift for you", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With a url, tapping the notification opens it through ACTION_VIEW.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://img.sdk.example/news", open.getDataString());
        // With no preferences stored, both sound and vibration are on, and the notification
        // cancels itself when tapped.
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void messageHonoursPushSettings() throws Exception {
        // No url: the app's own launch activity; sound and vibration switched off.
        app.getSharedPreferences("DRARILIO", 0).edit().putBoolean(CONST.PREFS_GCM_SOUND, false)
                .putBoolean(CONST.PREFS_GCM_SHOCK, false).commit();
        Notification n = deliver("Hello", null).get(0);
        // With sound and vibration off, defaults is 0. Without a url, the notification opens
        // GameActivity.
        assertEquals(0, n.defaults);
        assertEquals("com.meldelia.bfjg.drarilio.GameActivity",
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // A message without text posts nothing.
        nm.cancelAll();
        assertTrue(deliver(null, "http://img.sdk.example/news").isEmpty());

        // Notifications switched off.
        app.getSharedPreferences("DRARILIO", 0).edit().putBoolean(CONST.PREFS_GCM_OPEN, false).commit();
        // When the open preference is false, nothing is posted even for a valid message.
        assertTrue(deliver("Hello", null).isEmpty());
    }

    @Test
    public void registrationDismissesTheRegisterDialog() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DrarilioLogin.registerDialog = shownDialog(host);

        GCMRegistrar.register(app, CONST.C2DM_APPLICATION_SENDER_ID);
        // register only queues the start of the service; the wait ensures it is there before
        // runService takes it.
        TestSupport.waitFor("the registration to reach the service", () -> shadowOf(app).peekNextStartedService() != null);
        runService(shadowOf(app).getNextStartedService());

        assertFalse(DrarilioLogin.registerDialog.isShowing());
        assertTrue(GCMRegistrar.getRegistrationId(app).length() > 0);

        // A failed registration (onError) dismisses it too.
        DrarilioLogin.registerDialog = shownDialog(host);
        // A registration broadcast with an "error" extra goes through the receiver to the failure
        // path, which must dismiss the dialog too.
        Intent error = new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app.getPackageName())
                .putExtra("error", "SERVICE_NOT_AVAILABLE");
        app.sendBroadcast(error);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        runService(shadowOf(app).getNextStartedService());
        assertFalse(DrarilioLogin.registerDialog.isShowing());

        // Unregistration, handled on the service's worker thread, shows its toast.
        final Intent unregistered = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "gone");
        final GCMIntentService service = Robolectric.buildService(GCMIntentService.class, unregistered).create().get();
        // onHandleIntent runs on a separate thread as it would in the service. The toast is posted
        // to the main looper, so it is idled before the text is read.
        FutureTask<Void> worker = new FutureTask<>(() -> service.onHandleIntent(unregistered), null);
        new Thread(worker).start();
        worker.get(5, TimeUnit.SECONDS);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Unregister Success", ShadowToast.getTextOfLatestToast());
    }

    private static CustomProgressDialog shownDialog(Activity host) {
        CustomProgressDialog dialog = new CustomProgressDialog(host, 0);
        dialog.show();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Sends GCM's RECEIVE broadcast, runs the service the receiver started, returns what was posted. */
    private List<Notification> deliver(String msg, String url) {
        // A null msg or url is still put as an extra, so the service finds no value for it. msg_id
        // is fixed at "77".
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("msg", msg).putExtra("msg_id", "77").putExtra("msg_url", url);
        app.sendBroadcast(receive);
        // Idling lets the receiver handle the broadcast and start the service before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        runService(shadowOf(app).getNextStartedService());
        return shadowOf(nm).getAllNotifications();
    }

    private static void runService(Intent started) {
        assertNotNull("no service started", started);
        // Fails unless the started service is GCMIntentService, so a wrong receiver target shows
        // here.
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(GCMIntentService.class, started).create().get().onHandleIntent(started);
    }
}
