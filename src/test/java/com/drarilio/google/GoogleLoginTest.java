/*
 * Checks the Google Plus login button of the LoginView activity against the SDK server, both when
 * the device already has a Google account and when the account chooser must be shown. setUp waits
 * for the init settings, so the login switch is known before any click. Success is judged from the
 * account and login type that Storage keeps and from the account in DrariLioInfo.
 */
package com.drarilio.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;

import com.drarilio.TestSupport;
import com.drarilio.login.DrariLioInfo;
import com.drarilio.login.DrarilioLogin;
import com.drarilio.login.Storage;
import com.meldelia.wuhujiang.youai.platform.LoginView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class GoogleLoginTest {
    private SdkServer server;
    private LoginView login;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.start(null);
        login = Robolectric.buildActivity(LoginView.class).setup().get();
        TestSupport.waitFor("the init settings", () -> DrariLioInfo.getInstance().getGooglePlusLoginSwitch() != null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void googlePlusLoginLogsInAsTheDeviceAccount() throws Exception {
        addGoogleAccount();
        TestSupport.click(login, DrarilioLogin.Action.GOOGLE_PLUS_LOGIN);
        TestSupport.waitFor("the Google account to be stored", () -> !account().isEmpty());

        assertEquals("x@gmail.com", account());
        assertEquals("GOOGLE_PLUS_LOGIN", Storage.getInstance().loadStringData(login, "KEY_OF_LOGIN_TYPE"));
        assertEquals("x@gmail.com", DrariLioInfo.getInstance().getAccount());
    }

    @Test
    public void withoutAnAccountTheAccountChooserIsStarted() throws Exception {
        TestSupport.click(login, DrarilioLogin.Action.GOOGLE_PLUS_LOGIN);
        ShadowActivity.IntentForResult chooser = chooser();
        assertTrue(progressShowing());
        // A cancelled chooser must hide the progress dialog and store no account, which loads as
        // an empty string.
        shadowOf(login).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertFalse("progress left showing", progressShowing());
        assertEquals("", account());

        // Chosen (added) an account in the chooser: the client connects again and logs in.
        TestSupport.click(login, DrarilioLogin.Action.GOOGLE_PLUS_LOGIN);
        chooser = chooser();
        // The account is added before the OK result so that the retried connection finds it.
        addGoogleAccount();
        shadowOf(login).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        TestSupport.waitFor("the Google account to be stored", () -> !account().isEmpty());
        assertEquals("x@gmail.com", account());
    }

    private ShadowActivity.IntentForResult chooser() throws Exception {
        // The chooser may be started after the click returns, so the test polls for it;
        // getNextStartedActivityForResult then removes it from the queue.
        TestSupport.waitFor("the account chooser", () -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(9000, started.requestCode);
        return started;
    }

    private void addGoogleAccount() {
        // Adds an account of type com.google to the shadow AccountManager, which is the device
        // account the Google Plus login finds.
        shadowOf(AccountManager.get(login.getApplication())).addAccount(new Account("x@gmail.com", "com.google"));
    }

    private String account() {
        return Storage.getInstance().loadStringData(login, "KEY_OF_ACCOUNT");
    }

    /**
     * Any showing dialog other than the login screen's register dialog counts as the progress
     * dialog.
     */
    private static boolean progressShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog != DrarilioLogin.registerDialog) return true;
        }
        return false;
    }
}
