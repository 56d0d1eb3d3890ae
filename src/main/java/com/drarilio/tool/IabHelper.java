/*
 * Wraps the billing service bound in startSetup; the service calls all go through the service
 * field, which onServiceDisconnected sets back to null. queryInventory pages through owned
 * purchases, verifying each signature, and can add store details; queryInventoryAsync and
 * consumeAsync do their work on a new thread and post the result to mainHandler. A purchase is a
 * two-part exchange: launchPurchaseFlow remembers the request code and listener, and the
 * activity's onActivityResult must pass the reply to handleActivityResult, which checks it and
 * builds the Purchase. Failures reach the listeners as IabResult codes, either the service's own
 * or the IABHELPER_ ones.
 */
package com.drarilio.tool;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Google Play billing service (In-app Billing API v3, "inapp" items only).
 * startSetup must have finished successfully before the other calls. The async calls run the
 * service calls on a background thread and call their listener on the main thread.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * Response codes returned by the service; only these three are named, and any other value is
     * passed on unchanged inside an IabResult.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /**
     * Negative codes for failures found by this helper, such as a RemoteException or a bad reply;
     * a failed bind reuses BILLING_UNAVAILABLE instead.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    private Activity activity;
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * Handler on the main looper, used by the async calls so their listeners run on the main
     * thread whatever thread did the work.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by launchPurchaseFlow and read by handleActivityResult; only one purchase is tracked, so
     * a second launch replaces the first one's code and listener.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Activity activity){
        this.activity = activity;
    }

    /**
     * Binds the billing service and checks that it supports API 3 in-app items. The listener is
     * called once, on the main thread.
     */
    public void startSetup(final OnIabSetupFinishedListener listener){
        // The setup answer is given from onServiceConnected, which the system calls on the main
        // thread once binding completes.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // AIDL asInterface returns null for a null binder, which is reported as billing
                // unavailable.
                service = IInAppBillingService.Stub.asInterface(binder);
                if(service == null){
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                try {
                    // Asks whether API 3 supports "inapp" items for this package; any nonzero code
                    // goes to the listener as it is.
                    int response = service.isBillingSupported(API_VERSION, activity.getPackageName(), ITEM_TYPE_INAPP);
                    if(response != BILLING_RESPONSE_RESULT_OK)
                        listener.onIabSetupFinished(new IabResult(response, "Billing v3 not supported."));
                    else
                        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clears the reference when the billing service goes away; only a new startSetup
                // binds again.
                service = null;
            }
        };

        // The Play Store package is set explicitly because bindService refuses an implicit service
        // intent on newer Android.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // bindService returns false when no matching service exists, so the listener is called at
        // once instead of from onServiceConnected.
        if(!activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)){
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as success and is replaced by the exception's result if the query throws,
                // in which case inventory stays null.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    // Only owned items are fetched here; store details are not queried.
                    inventory = queryInventory(false, null);
                } catch (IabException e) {
                    result = e.getResult();
                }
                // Copied into final locals so the main-thread Runnable can capture them.
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Owned items, plus, when querySkuDetails is set, the store details of the owned items and
     * of moreSkus. Runs the service calls on the calling thread.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        Inventory inventory = new Inventory();
        try {
            // Owned purchases are read first so querySkuDetails can include their SKUs.
            queryPurchases(inventory);
            if(querySkuDetails) querySkuDetails(inventory, moreSkus);
        } catch (RemoteException e) {
            // Service and JSON failures become IabException codes so callers handle one exception
            // type; IabExceptions thrown by the helpers pass through unchanged.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        return inventory;
    }

    private void queryPurchases(Inventory inventory) throws RemoteException, JSONException, IabException {
        // The first request sends a null token; while more owned items remain the service returns
        // INAPP_CONTINUATION_TOKEN, and the loop ends on a null or empty token. With two pages,
        // for example, getPurchases is called twice, the second time with the first reply's token.
        String continuationToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, activity.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = owned.getInt("RESPONSE_CODE");
            if(response != BILLING_RESPONSE_RESULT_OK)
                throw new IabException(response, "Error refreshing inventory (querying owned items).");

            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if(dataList == null || signatureList == null)
                throw new IabException(IABHELPER_BAD_RESPONSE, "Bad response from billing service (querying owned items).");
            // dataList and signatureList are parallel, entry i of one signing entry i of the
            // other. One failed signature aborts the whole query, so no partial inventory is
            // returned.
            for(int i = 0; i < dataList.size(); i++){
                if(!Security.verifyPurchase(dataList.get(i), signatureList.get(i)))
                    throw new IabException(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for an owned item.");
                inventory.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while(continuationToken != null && !continuationToken.isEmpty());
    }

    private void querySkuDetails(Inventory inventory, List<String> moreSkus) throws RemoteException, JSONException, IabException {
        // Starts from the owned SKUs and adds moreSkus without duplicates; owned [a] with moreSkus
        // [a, b] queries [a, b].
        ArrayList<String> skuList = new ArrayList<String>(inventory.getAllOwnedSkus());
        if(moreSkus != null){
            for(String sku : moreSkus){
                if(!skuList.contains(sku)) skuList.add(sku);
            }
        }
        // With no SKUs there is nothing to ask the service, and the inventory keeps no details.
        if(skuList.isEmpty()) return;

        Bundle query = new Bundle();
        // All SKUs are sent in a single getSkuDetails call.
        query.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle details = service.getSkuDetails(API_VERSION, activity.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = details.getInt("RESPONSE_CODE");
        if(response != BILLING_RESPONSE_RESULT_OK)
            throw new IabException(response, "Error refreshing inventory (querying prices of items).");
        ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
        if(detailsList == null)
            throw new IabException(IABHELPER_BAD_RESPONSE, "Bad response from billing service (querying prices of items).");
        for(String json : detailsList){
            inventory.addSkuDetails(new SkuDetails(json));
        }
    }

    /**
     * Starts Google Play's buy screen for sku. The result comes back to the activity's
     * onActivityResult with requestCode, which must hand it to handleActivityResult; failures
     * before the screen starts go straight to the listener.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener){
        try {
            // The last argument is the developer payload, always empty here.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, act.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if(response != BILLING_RESPONSE_RESULT_OK){
                Log.e(TAG, "Unable to buy item, response: " + response);
                // Only an already-owned item gets its own message; every other code shares one.
                String message = response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED ? "Item already owned." : "Unable to buy item.";
                listener.onIabPurchaseFinished(new IabResult(response, message), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored only once a buy intent is in hand, so a failed start leaves the previous
            // purchase's code and listener in place.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            // The empty Intent adds no fill-in values, and the three zeros leave the intent's
            // flags unchanged.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
        }
    }

    /**
     * Hands the buy screen's result to the purchase listener. Returns false when requestCode is
     * not the one of the last launchPurchaseFlow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
        // A result with another request code, or one arriving before any launch, is left to other
        // handlers by returning false.
        if(purchaseListener == null || requestCode != purchaseRequestCode) return false;

        // Checked before data, so a cancel is reported as IABHELPER_USER_CANCELLED even when no
        // data came back.
        if(resultCode == Activity.RESULT_CANCELED){
            purchaseListener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User cancelled."), null);
            return true;
        }
        if(data == null){
            purchaseListener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result."), null);
            return true;
        }

        // A missing RESPONSE_CODE defaults to OK, so then resultCode and the purchase data decide
        // the outcome.
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Any resultCode other than OK or cancel, or a non-OK response, fails with the service's
        // response code as the result code.
        if(resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK){
            purchaseListener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
            return true;
        }
        if(purchaseData == null || signature == null){
            purchaseListener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchase data or signature."), null);
            return true;
        }
        // The purchase reaches the listener only after Security.verifyPurchase accepts its
        // signature; otherwise the listener gets IABHELPER_VERIFICATION_FAILED.
        if(!Security.verifyPurchase(purchaseData, signature)){
            purchaseListener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
            return true;
        }
        try {
            // Parsing can still fail with a good signature; that case becomes
            // IABHELPER_BAD_RESPONSE.
            Purchase purchase = new Purchase(purchaseData, signature);
            purchaseListener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } catch (JSONException e) {
            purchaseListener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
        }
        // True here means the request code matched, whatever the outcome was.
        return true;
    }

    /**
     * Consumes one purchase by its token on a new thread, so that the item can be bought again;
     * the listener gets the same Purchase and the result on the main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener){
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    int response = service.consumePurchase(API_VERSION, activity.getPackageName(), purchase.getToken());
                    // Any nonzero response is reported with that code and an error message naming
                    // the SKU.
                    if(response == BILLING_RESPONSE_RESULT_OK)
                        result = new IabResult(response, "Successful consume of sku " + purchase.getSku());
                    else
                        result = new IabResult(response, "Error consuming sku " + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
                }
                final IabResult finalResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }
}
