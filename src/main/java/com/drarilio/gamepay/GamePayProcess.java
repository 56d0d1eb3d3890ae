/*
 * Runs the in-game purchase flow as a chain of steps posted to one main-thread Handler: fetch the
 * pay-way list from the server, make sure each icon is cached in internal storage (downloading and
 * writing the missing ones), load them into a list, then create an order, hand off to a carrier or
 * web-view payment, and verify the result with the server. Background threads do the HTTP work and
 * report back only through sendHandlerMessage, so every UI change happens on the main thread. Four
 * index-aligned lists (names, types, icon URLs, order URLs) describe the pay ways. An order that
 * was paid but not verified is kept in SharedPreferences and is verified again before any new
 * order is created.
 */
package com.drarilio.gamepay;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.drarilio.invite.OnCompleteListener;
import com.drarilio.login.DrariLioInfo;
import com.drarilio.payment.PaymentInfo;
import com.drarilio.tool.CustomProgressDialog;
import com.drarilio.tool.MessageDialogBuilder;
import com.drarilio.tool.Permission;
import com.drarilio.tool.ProcessEngine;
import com.drarilio.tool.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Build purchase page and process DRARILIO's payment
 */
public class GamePayProcess extends Activity {
    // Transaction status
    private enum enumTransctionStatus {
        /**
         * Steps are sent as Message.what = ordinal() and decoded with values()[what], so
         * reordering or inserting constants changes every message code and all of them must stay
         * in step.
         */
        MSG_GET_PAYWAY_INFO,
        MSG_CHECK_PICTURE,
        MSG_READ_PICTURE,
        MSG_DOWNLOAD_PICTURE,
        MSG_WRITE_PICTURE,
        MSG_CREATE_LIST_VIEW,
        MSG_CREATE_ORDER,
        MSG_PURCHASE,
        MSG_VERIFY,
        MSG_SUCCESS,
        MSG_FAILED,
        MSG_CANCEL,
        MSG_UNFINISH

    }

    // Different payment way
    private enum enumPayWay {
        /**
         * TWM and FET match click tags exactly; any other tag falls back to WEBVIEW.
         */
        FET,
        TWM,
        WEBVIEW
    }

    // Instances
    private Activity activity;
    /**
     * Callback taken from GamePay when the activity is created; it gets exactly one outcome per
     * terminal handler step.
     */
    private PurchaseCompleteListener purchaseCompleteListener;
    /**
     * Channel name of the chosen pay way, sent to the order server as the channel parameter.
     */
    private String payWaName;
    private RelativeLayout llBillingPage;
    private MessageDialogBuilder messageDialogBuilder;
    private CustomProgressDialog progressDialog;
    /**
     * Null until a pay way is clicked; onBackPressed resets it to null after closing the web view.
     */
    private enumPayWay payWay;

    // Pay way pictures and info
    private ArrayList<Bitmap> pictureList;
    private LinkedList<String> picUrl;
    private LinkedList<String> payWaNameList;
    private LinkedList<String> payWayList;
    private LinkedList<String> orderUrlList;
    /**
     * Subset of picUrl whose files are not cached yet, kept in picUrl order so writePicture can
     * pair it by index with the downloaded bitmaps.
     */
    private LinkedList<String> downloadPicUrl;
    private String userAccount;
    private String appId;
    /**
     * True while an order stored earlier is being re-verified; verifyTransaction clears it and
     * then starts a new order instead of reporting success.
     */
    private boolean isRedoPreviousOrder;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // The app id is the app name and the channel joined with no separator, e.g. "game" + "tw"
        // gives "gametw".
        appId = DrariLioInfo.getInstance().getAppName() + DrariLioInfo.getInstance().getAppChannel();
        userAccount = DrariLioInfo.getInstance().getAccount();
        purchaseCompleteListener = GamePay.getInstance().getListener();
        llBillingPage = (RelativeLayout) RelativeLayout.inflate(activity, Utilities.getLayoutID(activity, "drarilio_billing_page"), null);
        setContentView(llBillingPage);
        // Starts the step chain; each later step is posted by the one before it.
        sendHandlerMessage(enumTransctionStatus.MSG_GET_PAYWAY_INFO, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 10001 is handled; a success result without an "order_result" extra
        // counts as an error, and a result code of -10001 also maps to an error.
        if (requestCode == 10001) {
            if (resultCode == RESULT_OK) { // success
                if (data != null && data.getParcelableExtra("order_result") != null) {
                    gamePayNotifyListener.Notify(GamePayNotifyListener.NotifyStatus.SUCCESS);
                } else {
                    gamePayNotifyListener.Notify(GamePayNotifyListener.NotifyStatus.ERROR);
                }
            } else if (resultCode == RESULT_CANCELED) { // cancel
                gamePayNotifyListener.Notify(GamePayNotifyListener.NotifyStatus.CANCEL);
            } else if (resultCode == -10001) {
                gamePayNotifyListener.Notify(GamePayNotifyListener.NotifyStatus.ERROR);
            }
        }
    }

    /**
     * Created during activity construction, so it is bound to the main looper, and messages posted
     * from worker threads run their UI work there.
     */
    private Handler billingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (enumTransctionStatus.values()[msg.what]) {
                case MSG_GET_PAYWAY_INFO:
                    showProgressDialog();
                    getPayWayInfo();
                    break;
                case MSG_CHECK_PICTURE:
                    checkPicture();
                    break;
                case MSG_READ_PICTURE:
                    readPicture();
                    break;
                case MSG_DOWNLOAD_PICTURE:
                    downloadPicture();
                    break;
                case MSG_WRITE_PICTURE:
                    writePicture();
                    break;
                case MSG_CREATE_LIST_VIEW:
                    dismissProgressDialog();
                    createListView();
                    break;
                case MSG_CREATE_ORDER:
                    showProgressDialog();
                    createOrder();
                    break;
                case MSG_PURCHASE:
                    dismissProgressDialog();
                    executePayment();
                    break;
                case MSG_VERIFY:
                    showProgressDialog();
                    verifyTransaction();
                    break;
                case MSG_SUCCESS:
                    dismissProgressDialog();
                    purchaseCompleteListener.Sucess();
                    finish();
                    break;
                case MSG_FAILED:
                    dismissProgressDialog();
                    purchaseCompleteListener.Fail();
                    // Failure does not finish the activity, so the user stays on the pay-way list
                    // and can pick again after the dialog.
                    if (msg.getData() != null)
                        showMsg(msg.getData().getString("msg", ""));
                    break;
                case MSG_CANCEL:
                    dismissProgressDialog();
                    purchaseCompleteListener.Cancel();
                    finish();
                    break;
                case MSG_UNFINISH:
                    dismissProgressDialog();
                    purchaseCompleteListener.Unfinish();
                    finish();
                    break;
                default:
                    showMsg("Process interrupted");
                    break;
            }
        }
    };

    /**
     * Shared by every payment flow to report its outcome back into the step chain.
     */
    private GamePayNotifyListener gamePayNotifyListener = new GamePayNotifyListener() {
        @Override
        public void Notify(NotifyStatus status) {
            if (status == NotifyStatus.SUCCESS) {
                // The order is stored before verification, so if verification fails or the app
                // dies it is re-verified on the next attempt through checkPreviousOrder.
                saveOrder();
                sendHandlerMessage(enumTransctionStatus.MSG_VERIFY, null);
            } else if (status == NotifyStatus.CANCEL) {
                // Do Nothing
            } else if (status == NotifyStatus.ERROR) {
                sendHandlerMessage(enumTransctionStatus.MSG_FAILED, Utilities.getString(activity, "gamePay_purchase_fail"));
            } else if (status == NotifyStatus.UNFINISH) {
                sendHandlerMessage(enumTransctionStatus.MSG_UNFINISH, null);
            }
        }
    };

    /**
     * Get preference pay way from server
     */
    private void getPayWayInfo() {

        // Network access runs off the main thread; results go back only through the handler.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String preUrl = "http://pay.example/igb/third_party_item";
                    String result = Utilities.executeHttpRequest(preUrl + "?appid=" + appId, 1, 1);
                    JSONObject response = new JSONObject(result);
                    // A missing "code" reads as -1, so any reply without code 1 is treated as a
                    // server failure rather than a success.
                    int code = response.optInt("code", -1);
                    if (code == 1) {
                        // Lists are rebuilt on each call, so a retry does not add duplicate
                        // entries.
                        payWaNameList = new LinkedList<String>();
                        payWayList = new LinkedList<String>();
                        picUrl = new LinkedList<String>();
                        orderUrlList = new LinkedList<String>();

                        JSONArray item = response.getJSONArray("item");
                        // Each item adds one entry to all four lists at the same index, which the
                        // click handler depends on when it maps a view id back to a pay way.
                        for (int i = 0; i < item.length(); i++) {
                            JSONObject payWayInfo = item.optJSONObject(i);
                            payWaNameList.add(payWayInfo.optString("name"));
                            payWayList.add(payWayInfo.optString("type"));
                            picUrl.add(payWayInfo.optString("icon"));
                            orderUrlList.add(payWayInfo.optString("orderUrl"));
                        }
                        sendHandlerMessage(enumTransctionStatus.MSG_CHECK_PICTURE, null);
                    } else {
                        String msg = Utilities.getString(activity, "gamePay_get_payway_info_fail");
                        sendHandlerMessage(enumTransctionStatus.MSG_FAILED, msg);
                    }
                } catch (Exception e) {
                    // Any exception, whether network or JSON parsing, reports the disconnect
                    // message.
                    String msg = Utilities.getString(activity, "gamePay_get_payway_info_disconnect");
                    sendHandlerMessage(enumTransctionStatus.MSG_FAILED, msg);
                }
            }
        }).start();
    }

    /**
     * Check pictures if local storage exist or not
     */
    private void checkPicture() {
        // Starts from a full copy of the icon URLs and removes the ones already cached.
        downloadPicUrl = new LinkedList<String>(picUrl);
        // Walking backward keeps lower indices valid while removing: with picUrl [a, b, c] and
        // only b cached, index 1 is removed, leaving [a, c] in original order.
        for (int i = picUrl.size() - 1; i > -1; i--) {
            // The cache file name is the last path segment of the URL, e.g. "img/pay/twm.png"
            // gives "twm.png"; two URLs ending in the same name share one file.
            String[] tempArray = picUrl.get(i).split("/");
            String fileName = tempArray[tempArray.length - 1];
            File file = new File(getFilesDir(), fileName);
            if (file.exists()) {
                downloadPicUrl.remove(i);
            }
        }
        // If every icon is cached, download and write are skipped and the step reads straight from
        // storage.
        if (downloadPicUrl.isEmpty()) {
            sendHandlerMessage(enumTransctionStatus.MSG_READ_PICTURE, null);
        } else {
            sendHandlerMessage(enumTransctionStatus.MSG_DOWNLOAD_PICTURE, null);
        }
    }

    /**
     * Download pictures from server
     */
    private void downloadPicture() {
        // The list is reused across calls instead of being recreated.
        Toast.makeText(activity, "Downloading", Toast.LENGTH_SHORT).show();
        if (pictureList == null) {
            pictureList = new ArrayList<Bitmap>();
        }
        ProcessEngine.getInstance(activity).downloadPicture(downloadPicUrl, pictureList, downloadPicUrl.size(), new OnCompleteListener() {

            @Override
            public void onComplete(com.drarilio.login.Error error) {
                // Any bitmap that failed to download is replaced by the bundled default drawable
                // so that writePicture has an image for every slot.
                for (int i = 0; i < pictureList.size(); i++) {
                    if (pictureList.get(i) == null) {
                        Bitmap tempPic = BitmapFactory.decodeResource(getResources(), Utilities.getDrawableID(activity, "drarilio_gamepay_default"));
                        pictureList.set(i, tempPic);
                    }
                }
                sendHandlerMessage(enumTransctionStatus.MSG_WRITE_PICTURE, null);
            }

            @Override
            public void onClose() {
                // Do Nothing
            }
        });
    }

    /**
     * Write pictures into local storage
     */
    private void writePicture() {
        // Bitmap i is written under the file name taken from downloadPicUrl entry i, as lossless
        // PNG (quality 100 has no effect for PNG).
        for (int i = 0; i < pictureList.size(); i++) {
            try {
                String[] tempArray = downloadPicUrl.get(i).split("/");
                String fileName = tempArray[tempArray.length - 1];
                File file = new File(getFilesDir(), fileName);
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                pictureList.get(i).compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(toString(), "IOException : " + e.toString());
                sendHandlerMessage(enumTransctionStatus.MSG_FAILED, Utilities.getString(activity, "gamePay_write_picture_fail"));
                break;
            }
        }
        sendHandlerMessage(enumTransctionStatus.MSG_READ_PICTURE, null);
    }

    /**
     * Read pictures from local storage
     */
    private void readPicture() {
        // Cleared first so the list holds exactly one bitmap per cached icon, in picUrl order,
        // aligned with the pay-way types handed to the adapter.
        if (pictureList == null)
            pictureList = new ArrayList<Bitmap>();
        else
            pictureList.clear();
        // Reads every icon, both the ones just written and the ones cached earlier, so the
        // displayed order always follows the server list.
        for (int i = 0; i < picUrl.size(); i++) {
            try {
                String[] tempArray = picUrl.get(i).split("/");
                String fileName = tempArray[tempArray.length - 1];
                File file = new File(getFilesDir(), fileName);
                FileInputStream fileInputStream = new FileInputStream(file);
                Bitmap tempPic = BitmapFactory.decodeStream(fileInputStream, null, new BitmapFactory.Options());
                fileInputStream.close();
                pictureList.add(tempPic);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(toString(), "IOException : " + e.toString());
                sendHandlerMessage(enumTransctionStatus.MSG_FAILED, Utilities.getString(activity, "gamePay_read_picture_fail"));
                break;
            }
        }
        sendHandlerMessage(enumTransctionStatus.MSG_CREATE_LIST_VIEW, null);
    }

    /**
     * Create list view by pictures downloaded
     */
    private void createListView() {
        ListView listView = (ListView) llBillingPage.findViewById(Utilities.getItemID(activity, "bp_lv_purchase_list"));
        // The adapter gets the shared click listener; its clicks arrive with a view tag holding
        // the pay-way type and a view id holding the list index.
        listView.setAdapter(new GamePayAdapter(activity, pictureList, payWayList, onClickListener));
    }

    /**
     * The view tag picks the payment flow, and the view id is used as the index into orderUrlList
     * and payWaNameList, so ids must equal positions in those lists.
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String tag = (String) v.getTag();
            if (tag.equalsIgnoreCase("TWM") || tag.equalsIgnoreCase("FET"))
                payWay = enumPayWay.valueOf(tag);
            else
                payWay = enumPayWay.WEBVIEW;
            int index = v.getId();
            // The chosen order URL is stored in the PaymentInfo singleton, where createOrder reads
            // it.
            PaymentInfo.getInstance().setOrderUrl(orderUrlList.get(index));
            payWaName = payWaNameList.get(index);
            checkPreviousOrder();
        }
    };

    /**
     * Check previous order in sharedPreference. <br>
     * There are two situations of previous order: <br>
     * 1. Previous order transaction fail. <br>
     * 2. No previous order transaction exist.
     */
    private void checkPreviousOrder() {
        // The same preferences file and PreviousOrder singleton are used by saveOrder, so a
        // pending order written there is found here.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("DRARILIO", Context.MODE_PRIVATE);
        PreviousOrder.getInstance().setSharedPreferences(sharedPreferences);
        String prevOrderId = PreviousOrder.getInstance().getPreviousOrderId();
        // A stored id of "0" means no pending order, so a new order is created right away.
        if (prevOrderId.equalsIgnoreCase("0")) {
            sendHandlerMessage(enumTransctionStatus.MSG_CREATE_ORDER, null);
        } else { // resend previous order transaction
            // A pending order is verified first; on success verifyTransaction clears it and goes
            // on to create the new order, so one tap settles the old purchase and then starts the
            // new one.
            isRedoPreviousOrder = true;
            sendHandlerMessage(enumTransctionStatus.MSG_VERIFY, null);
        }
    }

    /**
     * Create an order in server before payment
     */
    private void createOrder() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PaymentInfo paymentInfo = PaymentInfo.getInstance();
                    String orderUrl = paymentInfo.getOrderUrl();
                    // Query values are concatenated without encoding; the channel is the pay-way
                    // name chosen on click.
                    String result = Utilities.executeHttpRequest(orderUrl + "?account=" + userAccount + "&appid=" + appId + "&contentid=" + paymentInfo.getContentId() + "&amount=" + paymentInfo.getProductPrice() + "&channel=" + payWaName, 1, 1);
                    JSONObject response = new JSONObject(result);
                    int code = response.optInt("code", -1);
                    // On success the server reply overwrites the order id, content id, web-view
                    // URL and verify URL in PaymentInfo, which executePayment, saveOrder and
                    // verifyTransaction read later.
                    if (code == 1) {
                        String orderId = response.optString("orderid");
                        paymentInfo.setOrderId(orderId);
                        String contentId = response.optString("contentid");
                        paymentInfo.setContentId(contentId);
                        String webview = response.optString("webview");
                        paymentInfo.setWebViewUrl(webview);
                        String verifyUrl = response.optString("resultUrl");
                        paymentInfo.setVerifyUrl(verifyUrl);
                        sendHandlerMessage(enumTransctionStatus.MSG_PURCHASE, null);
                    } else {
                        String desc = response.optString("desc", "");
                        // The error text is a format string filled with the server description and
                        // its numeric code.
                        String msg = String.format(Utilities.getString(activity, "gamePay_create_order_error"), desc, code);
                        sendHandlerMessage(enumTransctionStatus.MSG_FAILED, msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(toString(), "JSONException : " + e.toString());
                    sendHandlerMessage(enumTransctionStatus.MSG_FAILED, Utilities.getString(activity, "gamePay_create_order_disconnect"));
                }
            }
        }).start();
    }

    /**
     * Runs on the main thread after an order exists; each flow reports back through
     * gamePayNotifyListener or onActivityResult.
     */
    private void executePayment() {
        if (payWay == enumPayWay.TWM) {
            ArrayList<String> permissionList = new ArrayList<>();
            permissionList.add(Manifest.permission.READ_PHONE_STATE);

            // When checkPermission returns false, the TWM flow starts at once; otherwise
            // permissions are requested with request code 0 and onRequestPermissionsResult calls
            // this method again on grant.
            if (!Permission.getInstance().checkPermission(activity, permissionList)) {
                TWMGamePay twmGamePay = new TWMGamePay(activity, gamePayNotifyListener);
                twmGamePay.pay();
            } else {
                Permission.getInstance().requestPermissions(activity, Permission.getInstance().getPermissionList(), 0);
            }
        } else if (payWay == enumPayWay.FET) {
            new FETGamePay(activity).pay();
        } else {
            // The web-view flow posts the app id, account, server order id and price to the page
            // it creates over the billing layout.
            String urlEncode = "appid=" + appId + "&account=" + userAccount + "&orderid=" + PaymentInfo.getInstance().getOrderId() + "&amount=" + PaymentInfo.getInstance().getProductPrice();
            new WebViewGamePay(activity, gamePayNotifyListener).createWebView(llBillingPage, "drarilioBilling").postUrl(urlEncode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) { // request permission
            // Only the first grant result is checked; an empty or null result is treated as denial
            // and reported as an error.
            if (grantResults == null || grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(activity, "Permission is denied", Toast.LENGTH_SHORT).show();
                gamePayNotifyListener.Notify(GamePayNotifyListener.NotifyStatus.ERROR);
            } else {
                executePayment();
            }
        }
    }

    private void saveOrder() {
        PaymentInfo paymentInfo = PaymentInfo.getInstance();
        // Order info is "serverId|roleId|productId", the same format verifyTransaction builds for
        // a fresh order.
        String orderInfo = paymentInfo.getServerId() + "|" + paymentInfo.getRoleId() + "|" + paymentInfo.getProductId();
        SharedPreferences sharedPreferences = activity.getSharedPreferences("DRARILIO", Context.MODE_PRIVATE);
        PreviousOrder.getInstance().setSharedPreferences(sharedPreferences);
        PreviousOrder.getInstance().storePreviousOrder(userAccount, paymentInfo.getOrderId(), orderInfo, paymentInfo.getTransactionId(), paymentInfo.getVerifyUrl());
    }

    /**
     * Verifies either the stored pending order or the current one, depending on
     * isRedoPreviousOrder.
     */
    private void verifyTransaction() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String account;
                    String orderId;
                    String orderInfo;
                    String transactionId;
                    String verifyUrl;
                    // Re-verification uses the account and verify URL stored with the old order,
                    // so it goes to the server that issued that order even if the current settings
                    // differ.
                    if (isRedoPreviousOrder) {
                        PreviousOrder previousOrder = PreviousOrder.getInstance();
                        account = previousOrder.getAccount();
                        orderId = previousOrder.getPreviousOrderId();
                        orderInfo = previousOrder.getPreviousOrderInfo();
                        transactionId = previousOrder.getPreviousTransactionId();
                        verifyUrl = previousOrder.getPreviousVerifyUrl();
                    } else {
                        PaymentInfo paymentInfo = PaymentInfo.getInstance();
                        account = userAccount;
                        orderId = paymentInfo.getOrderId();
                        orderInfo = paymentInfo.getServerId() + "|" + paymentInfo.getRoleId() + "|" + paymentInfo.getProductId();
                        transactionId = paymentInfo.getTransactionId();
                        verifyUrl = paymentInfo.getVerifyUrl();
                    }

                    String url = verifyUrl + "?account=" + account + "&appid=" + appId + "&orderid=" + orderId + "&orderInfo=" + orderInfo + "&txid=" + transactionId;
                    String result = Utilities.executeHttpRequest(url, 1, 1);
                    JSONObject response = new JSONObject(result);
                    int code = response.optInt("code", -1);
                    if (code == 1) {
                        // A confirmed order is removed from storage so checkPreviousOrder reads
                        // "0" next time.
                        PreviousOrder.getInstance().clearPreviousOrder();
                        if (isRedoPreviousOrder) {
                            isRedoPreviousOrder = false;
                            sendHandlerMessage(enumTransctionStatus.MSG_CREATE_ORDER, null);
                        } else {
                            sendHandlerMessage(enumTransctionStatus.MSG_SUCCESS, null);
                        }
                    } else {
                        // A failed verify keeps the stored order, so the next pay-way click
                        // verifies it again before any new order.
                        String desc = response.optString("desc", "");
                        String msg = String.format(Utilities.getString(activity, "gamePay_verify_error"), desc, code);
                        sendHandlerMessage(enumTransctionStatus.MSG_FAILED, msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(toString(), "JSONException : " + e.toString());
                    sendHandlerMessage(enumTransctionStatus.MSG_FAILED, Utilities.getString(activity, "gamePay_verify_disconnect"));
                }
            }
        }).start();
    }

    /**
     * Post a transaction status, with an optional message, to the UI thread handler
     */
    private void sendHandlerMessage(enumTransctionStatus status, String msg) {
        // A message, when given, travels in the bundle under "msg", which the MSG_FAILED case
        // reads to show its dialog.
        if (msg != null) {
            Bundle data = new Bundle();
            data.putString("msg", msg);
            Message message = new Message();
            message.what = status.ordinal();
            message.setData(data);
            billingHandler.sendMessage(message);
        } else {
            billingHandler.sendEmptyMessage(status.ordinal());
        }
    }

    /**
     * Created lazily and made non-cancelable; calling this while the dialog is already shown does
     * nothing.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new CustomProgressDialog(activity, Utilities.getStyleID(activity, "CommProgressDialog"));
            progressDialog.setCancelable(false);
        }
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * Safe to call before the dialog exists or while it is hidden.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showMsg(final String msg) {
        // Posted to the UI thread; if building or showing the dialog throws, the activity is
        // closed rather than left with no feedback.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (messageDialogBuilder == null)
                        messageDialogBuilder = new MessageDialogBuilder(activity);
                    messageDialogBuilder.setMessage(msg).build().show();
                } catch (Exception e) {
                    Log.e(toString(), "showMsg : Exception =>" + e.toString());
                    activity.finish();
                }

            }
        });
    }

    @Override
    public void onBackPressed() {
        // In the web-view flow, Back removes the most recently added child of the page and clears
        // payWay, so a second Back then cancels the purchase.
        if (payWay == enumPayWay.WEBVIEW) { // remove the last added view
            llBillingPage.removeViewAt(llBillingPage.getChildCount() - 1);
            payWay = null;
        } else { // cancel transaction
            // Cancel goes through the handler, which notifies the listener and finishes the
            // activity.
            billingHandler.sendEmptyMessage(enumTransctionStatus.MSG_CANCEL.ordinal());
        }
    }

    @Override
    protected void onDestroy() {
        // No extra cleanup is done here, so worker threads still running can post steps after the
        // activity is destroyed.
        super.onDestroy();
    }

}
