/*
 * Runs showPayScene end to end against the SDK server and a billing binder registered on the
 * shadow application for the Play billing bind intent. The start helper optionally rewrites
 * server-data.json, starts the server, builds the game and waits for a token. Then pay sends a
 * server id, a role id and an amount. Outcomes are read from four places: the URLs logged under
 * "DateConnect getContentList", the latest non-progress dialog, the intent-sender request with
 * code 99, and the calls PaidService records.
 */
package com.meldelia.wuhujiang.youai.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.UnpaidBillingService;
import com.drarilio.TestSupport;
import com.drarilio.login.DrariLioInfo;
import com.drarilio.login.Error;
import com.drarilio.login.OnConnectCompleteListener;
import com.drarilio.login.Storage;
import com.drarilio.network.ConnectEngine;
import com.drarilio.tool.CustomProgressDialog;
import com.meldelia.bfjg.drarilio.GameActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class PaySceneTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SdkServer server;
    private GameActivity game;

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the server (with the data file changed by the replacement pairs), the billing service and the game with a token. */
    private void start(IBinder billing, String... replace) throws Exception {
        // The replacements come in from-to pairs and are applied in order with String.replace,
        // which changes every occurrence. A null dataFile makes the server use its default data.
        String dataFile = null;
        if (replace.length > 0) {
            InputStream in = getClass().getResourceAsStream("/sdkserver/server-data.json");
            String data = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (int i = 0; i < replace.length; i += 2) data = data.replace(replace[i], replace[i + 1]);
            File file = File.createTempFile("server-data", ".json");
            file.deleteOnExit();
            Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
            dataFile = file.getPath();
        }
        server = TestSupport.start(dataFile);
        // Binding to this action in the com.android.vending package now returns the given binder,
        // so the game talks to the test's billing stub.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), billing);
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The listener ignores the answers, because the token is awaited through DrariLioInfo
        // instead.
        ConnectEngine.getInstance(game).setOnCompleteListener(new OnConnectCompleteListener() {
            @Override
            public void onSuccess(ConnectEngine.API api, JSONObject jsonObject) {
            }

            @Override
            public void onError(Error error) {
            }
        });
        ConnectEngine.getInstance(game).getDrarilioToken();
        TestSupport.waitFor("the token", () -> DrariLioInfo.getInstance().getDrarilioToken() != null);
    }

    private void pay(String amount) {
        Bundle params = new Bundle();
        params.putString("serverId", "s1");
        params.putString("roleId", "r1");
        params.putString("amount", amount);
        game.getPlatform().showPayScene(params);
    }

    /**
     * This is true when any logged request URL contains "/function/get/<name>?", so it depends on
     * the engine logging each URL under this tag.
     */
    private static boolean requested(String function) {
        return ShadowLog.getLogsForTag("DateConnect getContentList").stream()
                .anyMatch(log -> log.msg.contains("/function/get/" + function + "?"));
    }

    private static boolean messageShown(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The progress dialog is excluded, and the message must be showing with the text somewhere
        // in the dialog's view tree.
        return dialog != null && !(dialog instanceof CustomProgressDialog) && dialog.isShowing()
                && TestSupport.texts(dialog.getWindow().getDecorView()).contains(text);
    }

    private void waitForBuyScreen() throws Exception {
        // The buy screen is reached once the game launches an IntentSender, which it does with
        // request code 99.
        TestSupport.waitFor("the buy screen", () -> shadowOf(game).getLastIntentSenderRequest() != null);
        assertEquals(99, shadowOf(game).getLastIntentSenderRequest().requestCode);
    }

    @Test
    public void showPaySceneOrdersAndStartsThePlayBuyScreenThenCancels() throws Exception {
        start(new UnpaidBillingService(app));
        pay("30");
        waitForBuyScreen();
        // While the buy screen is open, the latest dialog is the progress dialog and it is
        // showing.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof CustomProgressDialog && progress.isShowing());
        assertTrue(requested("billing-getGoogleBillingItem") && requested("billing-order"));

        // Cancelling dismisses the progress dialog without opening another dialog, and it never
        // reports googleBillingDone.
        shadowOf(game).callOnActivityResult(99, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == progress);
        assertFalse(requested("billing-googleBillingDone"));
    }

    @Test
    public void productsTheGameOrTheServerDoesNotSellAreRefused() throws Exception {
        start(new UnpaidBillingService(app));
        // An amount of 31 is refused with the "cannot be purchased" message.
        pay("31");
        TestSupport.waitFor("the refusal", () -> messageShown("This product cannot be purchased."));
        server.stop();

        // Removing "942800060" from the server data means that even an amount of 30 is refused,
        // before any billing-order request is made.
        start(new UnpaidBillingService(app), "\"942800060\", ", "");
        pay("30");
        TestSupport.waitFor("the refusal", () -> messageShown("This product cannot be purchased."));
        assertFalse(requested("billing-order"));
    }

    @Test
    public void aSignedPurchaseStopsAtTheSignatureCheck() throws Exception {
        PaidService paid = new PaidService(false);
        start(paid);
        pay("30");
        waitForBuyScreen();
        // The signed result goes through the signature check, which fails, so no completion is
        // reported and no stored order id is left.
        shadowOf(game).callOnActivityResult(99, Activity.RESULT_OK, paid.buyResult("942800060"));

        TestSupport.waitFor("the failure", () -> messageShown("Signature verification failed."));
        assertFalse(requested("billing-googleBillingDone"));
        // No consume call appears, because the flow stops before consuming.
        assertEquals(Arrays.asList("getPurchases", "getBuyIntent 942800060"), paid.calls);
        assertEquals("", Storage.getInstance().loadStringData(game, "KEY_OF_ORDER_ID"));
    }

    @Test
    public void aLeftOverPurchaseIsQueriedFirstAndRefusedUnsignedEvenWithAKey() throws Exception {
        PaidService paid = new PaidService(true);
        // A non-empty pubkey is put into the server data, yet the leftover owned purchase is still
        // refused. Only getPurchases is called, no order is made, and no buy screen opens.
        start(paid, "\"pubkey\": \"\"", "\"pubkey\": \"bm90LWEta2V5\"");
        pay("30");

        TestSupport.waitFor("the failure", () -> messageShown("Signature verification failed for an owned item."));
        assertEquals(Arrays.asList("getPurchases"), paid.calls);
        assertFalse(requested("billing-order"));
        assertNull(shadowOf(game).getLastIntentSenderRequest());
    }

    /** A Play billing service where the player has paid: purchases come back signed. */
    private class PaidService extends IInAppBillingService.Stub {
        /**
         * Records each billing call in the order the game makes it.
         */
        final List<String> calls = new ArrayList<String>();
        private final boolean ownsOne;

        /**
         * When ownsOne is true, getPurchases returns one leftover purchase of 942800300.
         */
        PaidService(boolean ownsOne) {
            this.ownsOne = ownsOne;
        }

        /**
         * Builds the result the buy screen hands back: response code 0, the purchase JSON and a
         * signature.
         */
        Intent buyResult(String sku) {
            return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase(sku))
                    .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVkIGJ5IHBsYXk=");
        }

        private String purchase(String sku) {
            // For example, sku 942800060 gives productId 942800060 and purchaseToken
            // "tok-942800060".
            return "{\"orderId\":\"GPA.1\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"tok-" + sku + "\"}";
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // 0 is the Play billing OK response, so billing counts as supported.
            return 0;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            Bundle reply = new Bundle();
            // An empty DETAILS_LIST means no SKU details are returned.
            reply.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return reply;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            calls.add("getBuyIntent " + sku);
            Bundle reply = new Bundle();
            // Newer Android versions require a mutability flag when creating a PendingIntent,
            // hence FLAG_IMMUTABLE.
            reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
            return reply;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            calls.add("getPurchases");
            Bundle reply = new Bundle();
            // The data list and the signature list are filled in parallel, so the entries at the
            // same index belong together.
            reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST",
                    new ArrayList<String>(ownsOne ? Arrays.asList(purchase("942800300")) : Arrays.<String>asList()));
            reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST",
                    new ArrayList<String>(ownsOne ? Arrays.asList("c2lnbmVkIGJ5IHBsYXk=") : Arrays.<String>asList()));
            return reply;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            calls.add("consume " + purchaseToken);
            return 0;
        }
    }
}
