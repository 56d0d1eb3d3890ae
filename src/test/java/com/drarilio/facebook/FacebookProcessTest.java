/*
 * Drives FacebookProcess through login, profile and friend reads, sharing and invitations against
 * the SDK server started in setUp, with Robolectric activities as hosts. Each Facebook step starts
 * an activity for result on a host. TestSupport.completeStartedForResult answers it, the Host
 * forwards the result to its CallbackManager, and an Outcome records which listener method fired.
 * The facebook field is the getInstance singleton, and the share and invite steps come after the
 * login that opens the test.
 */
package com.drarilio.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.drarilio.TestSupport;
import com.facebook.CallbackManager;
import com.facebook.FacebookException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookProcessTest {
    /** A host that hands its results to its CallbackManager, as a game using the API does. */
    public static class Host extends Activity {
        /**
         * Each host owns its own CallbackManager, and the tests pass that same one to
         * FacebookProcess so results arriving at this host reach the listener registered for the
         * call.
         */
        final CallbackManager callbackManager = CallbackManager.Factory.create();
        /**
         * Counts activities started for result from this host, so a test can check which activity
         * a dialog was started from.
         */
        int started;

        @Override
        public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
            started++;
            super.startActivityForResult(intent, requestCode, options);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Without this forwarding the CallbackManager never sees the result, so the Outcome
            // would record nothing.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Records which listener method was called. */
    static class Outcome implements FacebookOncompleteListener {
        /**
         * Entries in call order, with an exception recorded as the word followed by its message,
         * so an assertion can compare the whole list.
         */
        final List<String> calls = new ArrayList<>();
        Bundle values;

        public void onSuccess(Bundle values) { this.values = values; calls.add("success"); }
        public void onFail() { calls.add("fail"); }
        public void onCancel() { calls.add("cancel"); }
        public void onException(FacebookException e) { calls.add("exception " + e.getMessage()); }
    }

    private SdkServer server;
    private Host host;
    private final FacebookProcess facebook = FacebookProcess.getInstance();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.start(null);
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginReadsProfileAndFriendsThenSharesAndInvites() throws Exception {
        // Both checks start false: no login has happened yet, and the shadow package manager has
        // no Facebook app until one is installed below.
        assertFalse(facebook.isLoginFacebook(host));
        assertFalse(facebook.isInstallFacebookApp(host));
        PackageInfo katana = new PackageInfo();
        katana.packageName = "com.facebook.katana";
        shadowOf(host.getPackageManager()).installPackage(katana);
        assertTrue(facebook.isInstallFacebookApp(host));

        final Outcome login = new Outcome();
        facebook.loginFacebook(host, host.callbackManager, login);
        TestSupport.completeStartedForResult(host);
        // waitFor polls until the listener has recorded some call; the next assertion then checks
        // that it was exactly one success.
        TestSupport.waitFor("the login to complete", () -> !login.calls.isEmpty());
        assertEquals(Arrays.asList("success"), login.calls);
        assertTrue(facebook.isLoginFacebook(host));
        assertEquals("Player One", facebook.getUserProfile(host).getUserName());
        assertEquals("http://img.sdk.example/fb_10000000001.png", facebook.getUserProfile(host).getPictureUrl());
        assertEquals(4, facebook.getFriendList(host).getInvitableFriendList().size());
        assertEquals("Erin Liu", facebook.getFriendList(host).getInvitedFriendList().get(0).getUserName());

        Outcome share = new Outcome();
        facebook.shareContent(host, "Title", "Subtitle", "Come and play", "http://api.sdk.example/game",
                "http://img.sdk.example/share.png", new String[]{"20000000001"}, host.callbackManager, share);
        // The code is only peeked, so completeStartedForResult still finds the share request;
        // 64207 is the request code the share dialog is expected to carry.
        assertEquals(64207, shadowOf(host).peekNextStartedActivityForResult().requestCode);
        TestSupport.completeStartedForResult(host);
        assertEquals(Arrays.asList("success"), share.calls);
        // The post id begins with the logged-in user's id, the same number that appears in the
        // profile picture URL.
        assertTrue(share.values.getString("post_id").startsWith("10000000001_"));
        // a later share from another activity shows its dialog from that one
        Host second = Robolectric.buildActivity(Host.class).setup().get();
        Outcome again = new Outcome();
        facebook.shareContent(second, "Again", null, "Come back", null, null, null, second.callbackManager, again);
        // Exactly one start on the second host shows that the share was started from the activity
        // passed in, not from the first host.
        assertEquals(1, second.started);
        TestSupport.completeStartedForResult(second);
        assertEquals(Arrays.asList("success"), again.calls);

        Outcome invite = new Outcome();
        facebook.sendInvitation(host, new ArrayList<>(Arrays.asList("20000000001", "20000000002")), "Join me",
                host.callbackManager, invite);
        assertEquals(64213, shadowOf(host).peekNextStartedActivityForResult().requestCode);
        TestSupport.completeStartedForResult(host);
        assertEquals(Arrays.asList("success"), invite.calls);
    }

    @Test
    public void sendInvitationLogsInFirstWhenLoggedOut() throws Exception {
        Outcome invite = new Outcome();
        facebook.sendInvitation(host, new ArrayList<>(Arrays.asList("20000000003")), null, host.callbackManager, invite);
        assertEquals(64206, shadowOf(host).peekNextStartedActivityForResult().requestCode);
        TestSupport.completeStartedForResult(host);
        // After the login answer the invitation step follows without another call, so the test
        // waits for that second started activity before checking its code.
        TestSupport.waitFor("the invitation page", () -> shadowOf(host).peekNextStartedActivityForResult() != null);
        assertEquals(64213, shadowOf(host).peekNextStartedActivityForResult().requestCode);
        TestSupport.completeStartedForResult(host);
        assertEquals(Arrays.asList("success"), invite.calls);
        assertTrue(facebook.isLoginFacebook(host));
    }
}
