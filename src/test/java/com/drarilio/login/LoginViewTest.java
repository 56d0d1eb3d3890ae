/*
 * End-to-end tests of the login screen against a local SdkServer. Each test starts the server,
 * optionally with its JSON data changed, and opens LoginView through Robolectric. It waits in open
 * for the settings and push registration, then drives actions with TestSupport.click. Results are
 * checked through Storage values, shown views, dialog texts, posted web-page urls and the pushes
 * the server recorded. The server field is shared state: serve stops the previous instance before
 * starting a new one, and tearDown stops the last. PostRecordingWebView is installed through
 * @Config so that posted can read the url given to postUrl.
 */
package com.drarilio.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.chartboost.sdk.CBLocation;
import com.chartboost.sdk.Chartboost;
import com.drarilio.TestSupport;
import com.drarilio.login.DrarilioLogin.Action;
import com.drarilio.tool.Utilities;
import com.facebook.AccessToken;
import com.google.android.gcm.GCMRegistrar;
import com.meldelia.bfjg.drarilio.GameActivity;
import com.meldelia.wuhujiang.youai.platform.LoginView;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoginViewTest.PostRecordingWebView.class)
public class LoginViewTest {
    /** Robolectric's WebView does not keep what postUrl was given; this one does. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * The url from the latest postUrl call; null until the page posts.
         */
        String postedUrl;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // The post body is dropped, so tests check only what is in the url, such as the
            // session and lang query.
            postedUrl = url;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private SdkServer server;

    @After
    public void tearDown() {
        // server stays null in a test that never calls serve.
        if (server != null) server.stop();
    }

    /** Starts the server with its data changed by pairs of dotted path and value. */
    private void serve(Object... changes) throws Exception {
        // Stopping first lets one test switch server data part-way, as the push test does several
        // times.
        if (server != null) server.stop();
        // With no changes, file stays null and TestSupport.start gets null instead of a path.
        String file = null;
        if (changes.length > 0) {
            JSONObject data = new JSONObject(new String(SdkServer.class.getResourceAsStream("/sdkserver/server-data.json")
                    .readAllBytes(), StandardCharsets.UTF_8));
            // changes must come in path/value pairs; an odd count fails with an index error on
            // changes[i + 1].
            for (int i = 0; i < changes.length; i += 2) {
                // For example, "init.info.version" with 2 walks to init, then info, and puts
                // version = 2. The value keeps its Java type, so "0" is stored as a string and 2
                // as a number. A missing intermediate object makes getJSONObject throw.
                String[] keys = ((String) changes[i]).split("\\.");
                JSONObject node = data;
                for (int k = 0; k < keys.length - 1; k++) node = node.getJSONObject(keys[k]);
                node.put(keys[keys.length - 1], changes[i + 1]);
            }
            // TemporaryFolder deletes the file after the test.
            File f = folder.newFile();
            Files.write(f.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
            file = f.getPath();
        }
        server = TestSupport.start(file);
    }

    /** A player who logged in before: what the login screen stored. */
    private static void storeReturningPlayer(String session) {
        // commit is synchronous, so the activity opened next already finds the stored account,
        // password, login type and session.
        RuntimeEnvironment.getApplication().getSharedPreferences("DRARILIO", 0).edit().putString("KEY_OF_ACCOUNT", "player1")
                .putString("KEY_OF_PASSWORD", "secret1").putString("KEY_OF_LOGIN_TYPE", "NORMAL_LOGIN")
                .putString("KEY_OF_SESSION", session).commit();
    }

    /** Waits for the login screen's settings (the background picture follows them) and push registration. */
    private static <T extends DrarilioLogin> T open(T login) throws Exception {
        final ViewGroup root = login.findViewById(Utilities.getItemID(login, "mainLayout"));
        // Two conditions must both hold: the first child of mainLayout has a drawable, and the
        // registration id is non-empty. Clicking earlier could race the screen's setup.
        TestSupport.waitFor("the settings and push registration", () -> ((ImageView) root.getChildAt(0)).getDrawable() != null
                && !GCMRegistrar.getRegistrationId(login).isEmpty());
        return login;
    }

    private static LoginView open() throws Exception {
        return open(Robolectric.buildActivity(LoginView.class).setup().get());
    }

    private static String stored(Activity activity, String key) {
        return Storage.getInstance().loadStringData(activity, key);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns "" when no dialog was shown. The texts are joined with "|" so one contains check
        // covers every text in the dialog.
        return dialog == null ? "" : String.join("|", TestSupport.texts(dialog.getWindow().getDecorView()));
    }

    private static void waitForDialog(String text) throws Exception {
        TestSupport.waitFor("a dialog saying " + text, () -> dialogText().contains(text));
    }

    /** UpdateAPK's dialogs (progress dialogs are AlertDialogs too, so the exact class counts). */
    private static int updatePrompts() {
        // Compares the exact class, so subclasses of AlertDialog are never counted. Only dialogs
        // whose message contains "new version" count.
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.getClass() == AlertDialog.class
                    && shadowOf((AlertDialog) dialog).getMessage().toString().contains("new version")) count++;
        }
        return count;
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    private static WebView webView(Activity activity) {
        ViewGroup root = activity.findViewById(Utilities.getItemID(activity, "mainLayout"));
        // Searches from the last child backwards, so the most recently added WebView is returned;
        // null if none is attached.
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            if (root.getChildAt(i) instanceof WebView) return (WebView) root.getChildAt(i);
        }
        return null;
    }

    private static String posted(WebView webView) {
        // The cast holds only because @Config installs PostRecordingWebView as the WebView shadow.
        return ((PostRecordingWebView) shadowOf(webView)).postedUrl;
    }

    /**
     * Calls closeWebview on the object registered as "drarilioSDK", as the page's own script
     * would.
     */
    private static void closeByScript(WebView webView) {
        ((CustomWebView.javaScriptObj) shadowOf(webView).getJavascriptInterface("drarilioSDK")).closeWebview();
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> pushes() throws Exception {
        // Reflection into SdkServer's private "pushes" field. It returns the list the current
        // server holds, so later calls see entries added since, and a restarted server starts a
        // different list.
        Field field = SdkServer.class.getDeclaredField("pushes");
        field.setAccessible(true);
        return (List<Map<String, Object>>) field.get(server);
    }

    @Test
    public void normalLoginStoresTheAccountAndShowsItInTheSubView() throws Exception {
        serve();
        final LoginView login = open();
        // With both fields empty, the screen answers with the empty-account message.
        TestSupport.click(login, Action.NORMAL_LOGIN);
        waitForDialog(Utilities.getString(login, "login_account_and_password_empty"));

        // Field 6 takes the account and field 7 the password throughout these tests.
        type(login, 6, "player1");
        type(login, 7, "wrong");
        TestSupport.click(login, Action.NORMAL_LOGIN);
        // The server's rejection is shown with its error code appended in parentheses.
        waitForDialog("Wrong account or password(Code:1002)");

        type(login, 7, "secret1");
        TestSupport.click(login, Action.NORMAL_LOGIN);
        // A non-empty stored session is the sign that the login finished.
        TestSupport.waitFor("the login", () -> !stored(login, "KEY_OF_SESSION").isEmpty());
        assertEquals("player1", stored(login, "KEY_OF_ACCOUNT"));
        assertEquals("secret1", stored(login, "KEY_OF_PASSWORD"));
        // The password must appear in no log message; the message itself is used as the failure
        // text.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains("secret1"));
        assertEquals("NORMAL_LOGIN", stored(login, "KEY_OF_LOGIN_TYPE"));
        assertEquals(DrariLioInfo.getInstance().getSession(), stored(login, "KEY_OF_SESSION"));
        assertTrue(shown(login, 0x00011001));
        assertTrue(TestSupport.texts(login.findViewById(0x00011001)).contains("player1"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void aSwitchedOffLoginOrAnUpdateStopsTheLogin() throws Exception {
        // Three changes: the normal-login switch becomes the string "0", the version becomes the
        // number 2, and isUpdate becomes "1". Opening the screen already shows one update prompt.
        serve("init.info.normal_login_switch.switch", "0", "init.info.version", 2, "init.info.isUpdate", "1");
        LoginView login = open();
        assertEquals(1, updatePrompts());

        type(login, 6, "player1");
        type(login, 7, "secret1");
        TestSupport.click(login, Action.NORMAL_LOGIN);
        waitForDialog("Account login is closed for maintenance");

        // The quick login is also stopped: it raises a second update prompt and leaves the account
        // empty.
        TestSupport.click(login, Action.FREE_LOGIN);
        assertEquals(2, updatePrompts());
        assertEquals("", DrariLioInfo.getInstance().getAccount());
    }

    @Test
    public void signUpRegistersTheAccount() throws Exception {
        serve();
        final LoginView login = open();
        TestSupport.click(login, Action.SIGN_UP);
        assertTrue(shown(login, 0x00041001));
        // The sign-up view replaces view 11, and cancelling swaps them back.
        assertFalse(shown(login, 11));
        type(login, 0x00100002, "newbie");
        type(login, 0x00100003, "pw1");
        type(login, 0x00100004, "pw2");
        TestSupport.click(login, Action.SIGN_UP_FINISH);
        // The mismatched passwords pw1 and pw2 give the different-password message before the
        // account is stored.
        waitForDialog(Utilities.getString(login, "login_different_password"));

        TestSupport.click(login, Action.SIGN_UP_CANCEL);
        assertTrue(shown(login, 11));
        assertFalse(shown(login, 0x00041001));

        TestSupport.click(login, Action.SIGN_UP);
        // Only the confirm field is retyped. The test relies on "newbie" and "pw1" staying in
        // their fields across the cancel.
        type(login, 0x00100004, "pw1");
        TestSupport.click(login, Action.SIGN_UP_FINISH);
        TestSupport.waitFor("the sign-up", () -> !stored(login, "KEY_OF_SESSION").isEmpty());
        assertEquals("newbie", stored(login, "KEY_OF_ACCOUNT"));
        assertEquals("SIGN_UP", stored(login, "KEY_OF_LOGIN_TYPE"));
        assertTrue(shown(login, 0x00011001));
    }

    @Test
    public void quickLoginUsesTheAndroidId() throws Exception {
        serve();
        final LoginView login = open();
        TestSupport.click(login, Action.FREE_LOGIN);
        TestSupport.waitFor("the quick login", () -> !stored(login, "KEY_OF_SESSION").isEmpty());
        // guest_device42 is the account this test setup gives a quick login; it is also expected
        // in the sub view's texts.
        assertEquals("guest_device42", stored(login, "KEY_OF_ACCOUNT"));
        assertEquals("FREE_LOGIN", stored(login, "KEY_OF_LOGIN_TYPE"));
        assertTrue(TestSupport.texts(login.findViewById(0x00011001)).contains("guest_device42"));
    }

    @Test
    public void loginsWaitForTheAgreement() throws Exception {
        serve();
        final LoginView login = open();
        View checkbox = login.findViewById(9);
        // The first click turns the agreement off: the box shows the "no" drawable and
        // KEY_OF_AGREEMENT is false. A quick login is then refused with the not-agreed message.
        TestSupport.click(login, Action.CHECK_CLAUSE);
        assertEquals(login.getDrawable(Utilities.getDrawableID(login, "drarilio_checkbox_no")).getConstantState(),
                checkbox.getBackground().getConstantState());
        assertFalse(Storage.getInstance().loadBooleanData(login, "KEY_OF_AGREEMENT"));
        TestSupport.click(login, Action.FREE_LOGIN);
        waitForDialog(Utilities.getString(login, "login_not_agree_contract_yet"));

        // With the agreement off, the click opens the contract dialog instead. Cancel only closes
        // it, while confirm closes it and turns the agreement back on.
        TestSupport.click(login, Action.CHECK_CLAUSE);
        Dialog contract = ShadowDialog.getLatestDialog();
        assertTrue(dialogText().contains(Utilities.getString(login, "ujet_contractText")));
        contract.getWindow().getDecorView().findViewWithTag(Action.CLAUSE_CANCEL).performClick();
        assertFalse(contract.isShowing());
        TestSupport.click(login, Action.CHECK_CLAUSE);
        contract.getWindow().getDecorView().findViewWithTag(Action.CLAUSE_CONFIRM).performClick();
        assertFalse(contract.isShowing());
        assertEquals(login.getDrawable(Utilities.getDrawableID(login, "drarilio_checkbox_yes")).getConstantState(),
                checkbox.getBackground().getConstantState());
        assertTrue(Storage.getInstance().loadBooleanData(login, "KEY_OF_AGREEMENT"));

        TestSupport.click(login, Action.FREE_LOGIN);
        TestSupport.waitFor("the quick login", () -> !stored(login, "KEY_OF_SESSION").isEmpty());
    }

    @Test
    public void changeAccountLogsOutAndEnterGameLogsInAgain() throws Exception {
        serve();
        storeReturningPlayer("old");
        final LoginView login = open();
        assertTrue(TestSupport.texts(login.findViewById(0x00011001)).contains("player1"));
        // A Facebook token is set so the test can see that changing account clears it.
        AccessToken.setCurrentAccessToken(new AccessToken("EAAtoken", "10000000001", null));
        TestSupport.click(login, Action.CHANGE_ACCOUNT);
        assertEquals("", stored(login, "KEY_OF_ACCOUNT"));
        assertEquals("", stored(login, "KEY_OF_SESSION"));
        assertNull(AccessToken.getCurrentAccessToken());
        assertTrue(shown(login, 11));
        assertFalse(shown(login, 0x00011001));

        TestSupport.click(login, Action.FREE_LOGIN);
        TestSupport.waitFor("the quick login", () -> !stored(login, "KEY_OF_SESSION").isEmpty());
        final String firstSession = stored(login, "KEY_OF_SESSION");
        // Entering the game logs in again with the stored account. The session differs from the
        // first one, and the activity finishes with RESULT_OK.
        TestSupport.click(login, Action.ENTER_GAME);
        TestSupport.waitFor("the game", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("guest_device42", stored(login, "KEY_OF_ACCOUNT"));
        assertFalse(firstSession.equals(stored(login, "KEY_OF_SESSION")));
    }

    @Test
    public void webPagesPostTheSessionAndClose() throws Exception {
        serve();
        // The session holds the URL-reserved characters +, / and =, so the posted url must carry
        // them encoded as s%2B%2F%3D.
        storeReturningPlayer("s+/=");
        LoginView login = open();
        Object[] pages = {Action.FORGET_PASSWORD, "forgetPassword", Action.CHANGE_PROFILE, "changeInfo",
                Action.ACCOUNT_MANAGER, "accountSetting", Action.ACCOUNT_VERIFY, "checkInfo"};
        for (int i = 0; i < pages.length; i += 2) {
            TestSupport.click(login, pages[i]);
            WebView page = webView(login);
            // The page is 1720/1920 of the screen height, truncated to int. For example,
            // heightPixels 800 gives 1720 × 800 / 1920 = 716.67, so 716.
            assertEquals((int) (1720f * login.getResources().getDisplayMetrics().heightPixels / 1920), page.getLayoutParams().height);
            assertEquals("http://api.sdk.example/web/" + pages[i + 1] + "?session=s%2B%2F%3D&lang=en", posted(page));
            // i = 0 and 4 (forget password, account manager) close by script; i = 2 and 6 close
            // with Back, whose onKeyUp must report the key as handled.
            if (i % 4 == 0) {
                closeByScript(page);
            } else {
                assertTrue(login.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
            }
            // The removal may be posted to the main looper, so it is run before checking that the
            // page was detached.
            shadowOf(login.getMainLooper()).idle();
            assertNull(page.getParent());
        }
        assertFalse(login.isFinishing());
    }

    @Test
    public void afterLoginThePushTokenIsSentAndExtrasLeadToTheGame() throws Exception {
        // ad switch on: the Chartboost ids saved by an earlier start; the interstitial fails to load
        serve("init.info.ad_switch", "1", "init.info.ad_appid", "cb-app", "init.info.ad_signature", "cb-sig");
        storeReturningPlayer("old");
        // The first activity only performs the start that saves the ad ids. The second one,
        // started with those saved ids, is the one whose Chartboost start is checked.
        open();
        final LoginView login = open();
        assertTrue(Chartboost.EVENTS.contains("startWithAppId:cb-app"));
        TestSupport.click(login, Action.ENTER_GAME);
        TestSupport.waitFor("the game", login::isFinishing);
        // The interstitial is requested when the game is entered.
        assertTrue(Chartboost.EVENTS.contains("showInterstitial:" + CBLocation.LOCATION_DEFAULT));
        TestSupport.waitFor("the push token", () -> !pushes().isEmpty());
        // The first push carries the stored account and this device's registration id as token.
        assertEquals("player1", pushes().get(0).get("account"));
        assertEquals(GCMRegistrar.getRegistrationId(login), pushes().get(0).get("token"));

        // verify page
        serve("showVerify", "1");
        final LoginView verify = open();
        TestSupport.click(verify, Action.ENTER_GAME);
        TestSupport.waitFor("the verify page", () -> webView(verify) != null);
        // The verify page is posted to CONST.DATA_VERIFY with the current session and "&lang=en"
        // appended. The activity stays open until the page closes by script.
        assertEquals(CONST.DATA_VERIFY + DrariLioInfo.getInstance().getSession() + "&lang=en", posted(webView(verify)));
        assertFalse(verify.isFinishing());
        closeByScript(webView(verify));
        TestSupport.waitFor("the game", verify::isFinishing);
        // pushes() now reads the restarted server's list, so this shows the token was sent again
        // after the verify page.
        TestSupport.waitFor("the push token", () -> !pushes().isEmpty());

        // announcement
        serve("init.info.postSwitch", "1");
        final LoginView post = open();
        TestSupport.click(post, Action.ENTER_GAME);
        waitForDialog("Notice");
        // Clicking view 0x0202 of the notice enters the game and finishes the activity at once.
        ShadowDialog.getLatestDialog().findViewById(0x0202).performClick();
        assertTrue(post.isFinishing());

        // an announcement shown without a click listener closes on Back
        new Announcement(post, "bfjg", null).show();
        Dialog notice = ShadowDialog.getLatestDialog();
        // Both the down and the up event of Back are sent, so a dialog closing on either one
        // passes.
        notice.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        notice.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(notice.isShowing());
        TestSupport.waitFor("the push token", () -> !pushes().isEmpty());

        // a first login (no stored account) stays on the sub view, also when the interstitial fails
        serve("init.info.ad_switch", "1", "init.info.ad_appid", "cb-app", "init.info.ad_signature", "cb-sig");
        // Removing only the account turns the next start into a first login.
        RuntimeEnvironment.getApplication().getSharedPreferences("DRARILIO", 0).edit().remove("KEY_OF_ACCOUNT").commit();
        final LoginView first = open();
        // Events are cleared so the wait below sees only the interstitial from this login.
        Chartboost.EVENTS.clear();
        TestSupport.click(first, Action.FREE_LOGIN);
        TestSupport.waitFor("the interstitial", () -> Chartboost.EVENTS.contains("showInterstitial:" + CBLocation.LOCATION_DEFAULT));
        // Runs whatever the interstitial path posted to the main looper before checking that the
        // sub view is still shown.
        shadowOf(first.getMainLooper()).idle();
        assertTrue(shown(first, 0x00011001));
        assertFalse(first.isFinishing());
    }

    @Test
    public void fittingAnEmptyTextToAWidthEnds() throws Exception {
        final CustomTextView view = new CustomTextView(RuntimeEnvironment.getApplication(), 1f);
        // Runs on its own thread so that a fit that never ends fails with a timeout instead of
        // hanging the test run.
        FutureTask<Void> fit = new FutureTask<>(() -> view.setViewSizeForWidth("", 200, 50), null);
        new Thread(fit).start();
        // get throws TimeoutException after 5 seconds, and it wraps any exception from the fit in
        // an ExecutionException.
        fit.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void loginResultReachesLua() throws Exception {
        serve();
        storeReturningPlayer("old");
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        Bundle params = new Bundle();
        // The result later reaches Lua as "7:" followed by JSON, and substring(2) strips that
        // prefix.
        params.putInt("luaCallbackFunction", 7);
        game.get().getPlatform().showLoginScene(params);
        // The intent GameActivity started for a result opens LoginView, so the login's result can
        // be handed back to the game.
        Intent started = shadowOf(game.get()).getNextStartedActivityForResult().intent;
        // The game is paused as if the login screen were in front. The result must not reach Lua
        // before resume, which is why CALLS stays empty until then.
        game.pause();
        final LoginView login = open(Robolectric.buildActivity(LoginView.class, started).setup().get());
        TestSupport.click(login, Action.ENTER_GAME);
        TestSupport.waitFor("the game", login::isFinishing);

        shadowOf(game.get()).receiveResult(started, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertTrue(Cocos2dxLuaJavaBridge.CALLS.isEmpty());
        game.resume();
        TestSupport.waitFor("the call to Lua", () -> !Cocos2dxLuaJavaBridge.CALLS.isEmpty());
        String call = Cocos2dxLuaJavaBridge.CALLS.get(0);
        assertTrue(call.startsWith("7:"));
        JSONObject result = new JSONObject(call.substring(2));
        assertEquals("235", result.getString("sdktype"));
        assertEquals(stored(login, "KEY_OF_SESSION"), result.getString("token"));
        assertEquals("player1", result.getString("userName"));
    }
}
