package com.drarilio.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.drarilio.TestSupport;
import com.drarilio.login.DrariLioInfo;
import com.drarilio.login.DrarilioLogin;
import com.drarilio.login.Storage;
import com.drarilio.tool.Utilities;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.meldelia.wuhujiang.youai.platform.LoginView;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {
    private SdkServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void facebookLoginReadsProfileAndFriendsThenLogsInWithTheToken() throws Exception {
        final LoginView login = loginScreen(null);
        TestSupport.click(login, DrarilioLogin.Action.FACEBOOK_LOGIN);
        // peek leaves the started intent queued, so completeStartedForResult can still take it
        // afterwards.
        ShadowActivity.IntentForResult signIn = shadowOf(login).peekNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), signIn.intent.getComponent().getClassName());
        assertEquals(64206, signIn.requestCode);
        TestSupport.completeStartedForResult(login);
        TestSupport.waitFor("the Facebook account to be stored", () -> !account(login).isEmpty());

        // The stored account is the Facebook user ID 10000000001 with an fb_ prefix.
        assertEquals("fb_10000000001", account(login));
        assertEquals("FACEBOOK_LOGIN", Storage.getInstance().loadStringData(login, "KEY_OF_LOGIN_TYPE"));
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), DrariLioInfo.getInstance().getAccessToken());
        FacebookProfile me = FacebookProfile.getInstance();
        assertEquals("10000000001", me.getUserIdentifier());
        assertEquals("Player One", me.getUserName());
        assertEquals("http://img.sdk.example/fb_10000000001.png", me.getPictureUrl());
        List<FacebookProfile> invitable = FacebookFriendsList.getInstance().getInvitableFriendList();
        List<FacebookProfile> invited = FacebookFriendsList.getInstance().getInvitedFriendList();
        assertEquals(4, invitable.size());
        assertEquals("Alice Chen", invitable.get(0).getUserName());
        assertEquals(1, invited.size());
        assertEquals("30000000001", invited.get(0).getUserIdentifier());
    }

    @Test
    public void anotherFacebookAppIdIsRefused() throws Exception {
        // When the app ID sent by init differs from the app's own, the click starts no sign-in
        // page, as the assertNull right after it shows, and an error dialog appears instead.
        LoginView login = loginScreen(data("init", "fb_appid", "999999999999999"));
        TestSupport.click(login, DrarilioLogin.Action.FACEBOOK_LOGIN);
        assertNull(shadowOf(login).peekNextStartedActivityForResult());
        TestSupport.waitFor("the error dialog", () -> shownTexts().contains("Illegal facebook's app identifier"));
    }

    @Test
    public void noFacebookUserIsACancel() throws Exception {
        // An empty user object makes the sign-in end with no user. The screen handles that as a
        // cancel: no dialog, no access token and no stored account.
        final LoginView login = loginScreen(data("facebook", "user", new JSONObject()));
        TestSupport.click(login, DrarilioLogin.Action.FACEBOOK_LOGIN);
        TestSupport.completeStartedForResult(login);
        // Nothing should appear, so there is no condition to poll. One idle runs whatever the
        // result posted to the main thread.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue("no dialog left showing: " + shownTexts(), shownTexts().isEmpty());
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals("", account(login));
    }

    @Test
    public void aProfileWithoutPictureIsShownAsTheFacebookError() throws Exception {
        final LoginView login = loginScreen(null);
        // The server stand-in always answers /me with a picture, so a Graph server of this test
        // answers the sign-in and a /me without one.
        HttpServer graph = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler answers /me with no picture field. Every other path, the sign-in included,
        // gets a token response.
        graph.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestURI().getPath().equals("/me") ? "{\"id\":\"1\",\"name\":\"No Picture\"}"
                    : "{\"access_token\":\"T1\",\"user_id\":\"1\",\"expires_in\":3600}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        graph.start();
        System.setProperty("http.proxyPort", String.valueOf(graph.getAddress().getPort()));
        try {
            TestSupport.click(login, DrarilioLogin.Action.FACEBOOK_LOGIN);
            TestSupport.completeStartedForResult(login);
            // The expected message is read from the app's strings by name, so rewording the string
            // does not break the test.
            final String message = Utilities.getString(login, "Login_Facebook_Error");
            TestSupport.waitFor("the Facebook error dialog", () -> shownTexts().contains(message));
            // A second text would mean another dialog, such as the progress dialog, is still
            // showing.
            assertEquals("only the error dialog, the progress is gone", 1, shownTexts().size());
            assertEquals("", account(login));
        } finally {
            graph.stop(0);
        }
    }

    @Test
    public void aGraphErrorAtAnyStepIsShownAsTheFacebookFailure() throws Exception {
        final LoginView login = loginScreen(null);
        // The handler lambda needs an effectively final variable, so a one-element array lets each
        // loop round change which path fails.
        final String[] failing = new String[1];
        HttpServer graph = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        graph.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The failing path gets a Graph error body with status 400, and /me gets a profile
            // with a picture. Any other /me/ path gets an empty list, and everything else gets a
            // token.
            byte[] body = (path.equals(failing[0]) ? "{\"error\":{\"message\":\"Unsupported get request\"}}"
                    : path.equals("/me") ? "{\"id\":\"1\",\"name\":\"One\",\"picture\":{\"data\":{\"url\":\"u\"}}}"
                    : path.startsWith("/me/") ? "{\"data\":[]}"
                    : "{\"access_token\":\"T1\",\"user_id\":\"1\",\"expires_in\":3600}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.equals(failing[0]) ? 400 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        graph.start();
        System.setProperty("http.proxyPort", String.valueOf(graph.getAddress().getPort()));
        try {
            final String message = Utilities.getString(login, "Login_Facebook_Failed");
            // Each round fails a different step: the profile, then the invitable friends list,
            // then the friends list. Every failure must end in the same dialog and leave no
            // account.
            for (String path : new String[]{"/me", "/me/invitable_friends", "/me/friends"}) {
                failing[0] = path;
                TestSupport.click(login, DrarilioLogin.Action.FACEBOOK_LOGIN);
                TestSupport.completeStartedForResult(login);
                TestSupport.waitFor("the Facebook failure dialog for " + path, () -> shownTexts().contains(message));
                assertEquals("", account(login));
                // Closes the failure dialog before the next round, so that round's wait can only
                // match a newly shown dialog. The push registration dialog is left alone.
                for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog != DrarilioLogin.registerDialog) dialog.dismiss();
            }
        } finally {
            graph.stop(0);
        }
    }

    private LoginView loginScreen(String dataFile) throws Exception {
        server = TestSupport.start(dataFile);
        LoginView login = Robolectric.buildActivity(LoginView.class).setup().get();
        // The Facebook app ID is filled in by the init settings. Also waiting for no dialog lets
        // each test start from an idle screen.
        TestSupport.waitFor("the init settings", () -> DrariLioInfo.getInstance().getFacebookAppID() != null
                && shownTexts().isEmpty());
        return login;
    }

    private static String account(LoginView login) {
        // Empty until a login stores an account, which is why the failing tests compare it with an
        // empty string.
        return Storage.getInstance().loadStringData(login, "KEY_OF_ACCOUNT");
    }

    /** Texts of the dialogs showing now, but for the push registration's (its service doesn't run here). */
    private static List<String> shownTexts() {
        List<String> texts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // isShowing skips dialogs that were shown and later dismissed, because getShownDialogs
            // still lists them.
            if (dialog.isShowing() && dialog != DrarilioLogin.registerDialog) texts.addAll(TestSupport.texts(dialog.getWindow().getDecorView()));
        }
        return texts;
    }

    /** The server data with one value replaced, written to a temporary file. */
    private String data(String section, String key, Object value) throws Exception {
        // Starts from the bundled default data, so each variant differs from it in one value only.
        try (InputStream in = getClass().getResourceAsStream("/sdkserver/server-data.json")) {
            JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // Replaces or adds the key inside an existing section, and getJSONObject throws if the
            // section is missing.
            data.getJSONObject(section).put(key, value);
            // Each call writes a new temporary file that is deleted when the JVM exits. Its path
            // is what TestSupport.start takes as the data file.
            File file = File.createTempFile("server-data", ".json");
            file.deleteOnExit();
            Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
            return file.getPath();
        }
    }
}
