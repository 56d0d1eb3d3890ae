/*
 * Exercises GamePayProcess, the pay way list activity, against the SDK server: opening it loads
 * the pay ways into a ListView, clicking a row starts that way's payment, and the outcome reaches
 * the PurchaseCompleteListener installed in setUp. setUp fills the DrariLioInfo and PaymentInfo
 * singletons with the player, server, role and product that orders are built from. Web payments
 * are answered through the WebView's JavaScript object, carrier payments through permission and
 * activity results. PreviousOrder holds an order awaiting verification, and that order is checked
 * before a new one is made.
 */
package com.drarilio.gamepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.drarilio.TestSupport;
import com.drarilio.login.DrariLioInfo;
import com.drarilio.payment.PaymentInfo;
import com.drarilio.tool.Utilities;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class GamePayProcessTest {
    private SdkServer server;
    /**
     * Names of the listener methods in the order they fire, spelled as the interface spells them;
     * tests compare whole lists to show that no extra callback came.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.start(null);
        DrariLioInfo.getInstance().setAppName("bfjg");
        DrariLioInfo.getInstance().setAppChannel("google");
        DrariLioInfo.getInstance().setAccount("player1");
        PaymentInfo info = PaymentInfo.getInstance();
        info.setServerId("s1");
        info.setRoleId("r1");
        info.setProductId("942800060");
        info.setProductPrice("150");
        info.setContentId("c150");
        GamePay.getInstance().setListener(new PurchaseCompleteListener() {
            public void Unfinish() { calls.add("Unfinish"); }
            public void Sucess() { calls.add("Sucess"); }
            public void Fail() { calls.add("Fail"); }
            public void Cancel() { calls.add("Cancel"); }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static ListView list(Activity page) {
        return page.findViewById(Utilities.getItemID(page, "bp_lv_purchase_list"));
    }

    private static GamePayProcess openPage() throws Exception {
        GamePayProcess page = Robolectric.buildActivity(GamePayProcess.class).setup().get();
        // The list is filled only after the pay ways arrive from the server, so the page counts as
        // open once the adapter is set.
        TestSupport.waitFor("the pay way list", () -> list(page).getAdapter() != null);
        return page;
    }

    /** Clicks the list row of the pay way type and waits until the payment step is reached. */
    private static void pay(GamePayProcess page, String type, Callable<Boolean> reached) throws Exception {
        ListView list = list(page);
        // Each row's item is its pay way type string; the matching row's view is built through
        // getView and clicked, which stands in for a tap on that row.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (type.equals(list.getAdapter().getItem(i))) list.getAdapter().getView(i, null, list).performClick();
        TestSupport.waitFor(type + " payment", reached);
    }

    private static String lastMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Joins every text in the latest dialog with |, so a dialog holding one text compares as
        // that plain text.
        return String.join("|", TestSupport.texts(dialog.getWindow().getDecorView()));
    }

    /** The payment page's own answer through its JavaScript object. */
    private static void js(WebView web, String method, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("drarilioBilling");
        // Every declared method with that name is invoked with the same arguments, and
        // setAccessible allows calling methods the bridge class does not make public.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
    }

    @Test
    public void webPaymentListsCachedPayWaysAndVerifiesThePaidOrder() throws Exception {
        GamePayProcess page = openPage();
        assertEquals(3, list(page).getAdapter().getCount());
        for (String type : new String[]{"TWM", "FET", "WEB"})
            assertTrue(new File(page.getFilesDir(), "pay_" + type + ".png").exists());

        ViewGroup root = (ViewGroup) list(page).getParent();
        // The payment WebView is added as the last child of the list's parent, which is how the
        // test knows the web payment step has begun.
        pay(page, "WEB", () -> root.getChildAt(root.getChildCount() - 1) instanceof WebView);
        WebView web = (WebView) root.getChildAt(root.getChildCount() - 1);
        assertEquals("http://pay.example/igb/webpay", PaymentInfo.getInstance().getWebViewUrl());
        assertTrue(PaymentInfo.getInstance().getOrderId().startsWith("PO"));

        // A cancel from the page leaves the listener silent; this is checked after idling the main
        // looper so that any posted callback would already have run.
        js(web, "cancel");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());
        js(web, "fail");
        TestSupport.waitFor("Fail", () -> calls.contains("Fail"));
        assertEquals("The payment failed.", lastMessage());
        assertFalse(page.isFinishing());

        js(web, "success", "TX1");
        TestSupport.waitFor("Sucess", () -> calls.contains("Sucess"));
        // A verified success clears the previous order, stored as the string 0, and finishes the
        // page, while the earlier failure left it open.
        assertEquals("0", PreviousOrder.getInstance().getPreviousOrderId());
        assertTrue(page.isFinishing());
    }

    @Test
    public void carrierPaymentsAskForThePhonePermissionAndFollowTheCarrierAnswer() throws Exception {
        GamePayProcess page = openPage();
        ShadowActivity shadow = shadowOf(page);
        // TWM first asks for READ_PHONE_STATE, and the test answers that request itself through
        // onRequestPermissionsResult.
        pay(page, "TWM", () -> shadow.getLastRequestedPermission() != null);
        String[] perms = {Manifest.permission.READ_PHONE_STATE};
        assertEquals(perms[0], shadow.getLastRequestedPermission().requestedPermissions[0]);
        page.onRequestPermissionsResult(0, perms, new int[]{PackageManager.PERMISSION_DENIED});
        TestSupport.waitFor("Fail on denial", () -> calls.contains("Fail"));
        // The permission is granted on the application shadow before the granted result is
        // delivered, so a check made while handling that result sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        page.onRequestPermissionsResult(0, perms, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();   // the TWM stand-in answers unpaid: nothing happens
        assertEquals(List.of("Fail"), calls);

        while (shadow.getNextStartedActivityForResult() != null) ;   // the permission request's page
        pay(page, "FET", () -> shadow.peekNextStartedActivityForResult() != null);
        assertEquals(10001, shadow.peekNextStartedActivityForResult().requestCode);
        TestSupport.completeStartedForResult(page);   // the FET stand-in answers RESULT_CANCELED
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Fail"), calls);

        while (shadow.getNextStartedActivityForResult() != null) ;
        pay(page, "FET", () -> shadow.peekNextStartedActivityForResult() != null);
        Intent started = shadow.getNextStartedActivityForResult().intent;
        // A RESULT_OK carrying an order_result bundle is the answer that leads to verification and
        // Sucess.
        shadow.receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("order_result", new Bundle()));
        TestSupport.waitFor("Sucess", () -> calls.contains("Sucess"));
        assertEquals("0", PreviousOrder.getInstance().getPreviousOrderId());
    }

    @Test
    public void previousOrderIsVerifiedFirstAndServerErrorsFail() throws Exception {
        // PreviousOrder is given its SharedPreferences before anything is stored in it.
        PreviousOrder.getInstance().setSharedPreferences(
                RuntimeEnvironment.getApplication().getSharedPreferences("DRARILIO", Context.MODE_PRIVATE));
        PreviousOrder.getInstance().storePreviousOrder("player1", "PO99999999", "s1|r1|1", "TX0", "http://pay.example/igb/result");
        GamePayProcess page = openPage();
        ViewGroup root = (ViewGroup) list(page).getParent();
        // With a stored order, choosing a pay way verifies that order first; the server does not
        // know PO99999999, so the flow ends in Fail before any new order is made.
        pay(page, "WEB", () -> calls.contains("Fail"));
        assertEquals("Could not verify the payment: Unknown order (Code: 1005)", lastMessage());
        assertEquals(1, root.getChildCount());   // no new order went to payment
        assertEquals("PO99999999", PreviousOrder.getInstance().getPreviousOrderId());

        String order;
        // Fetches an order id from the order endpoint, so the stored previous order is one the
        // server can verify.
        try (InputStream in = new URL("http://pay.example/igb/order").openStream()) {
            order = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getString("orderid");
        }
        PreviousOrder.getInstance().storePreviousOrder("player1", order, "s1|r1|1", "TX0", "http://pay.example/igb/result");
        // This time verification succeeds, and the new order's WebView is added as the second
        // child.
        pay(page, "WEB", () -> root.getChildCount() == 2);
        assertEquals("0", PreviousOrder.getInstance().getPreviousOrderId());
        assertFalse(order.equals(PaymentInfo.getInstance().getOrderId()));
        // Verifying the previous order adds no Sucess call, so only the Fail from the first
        // attempt is listed.
        assertEquals(List.of("Fail"), calls);
    }

    @Test
    public void unreachablePayWayServerFails() throws Exception {
        // Stopping the server before the page opens makes the pay way request fail to connect.
        server.stop();
        Robolectric.buildActivity(GamePayProcess.class).setup();
        TestSupport.waitFor("Fail", () -> calls.contains("Fail"));
        assertEquals("Could not connect to get the payment methods. Please check your network.", lastMessage());
    }
}
