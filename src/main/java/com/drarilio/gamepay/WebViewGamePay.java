/*
 * Builds a full-size WebView in a given RelativeLayout, posts the order data to the payment URL
 * taken from PaymentInfo, and relays the page's JavaScript calls to a GamePayNotifyListener.
 * createWebView must run before postUrl, since postUrl uses the view it creates. Each page call is
 * logged; success also saves the transaction id in PaymentInfo before its status is sent, and fail
 * maps to ERROR.
 */
package com.drarilio.gamepay;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.drarilio.payment.PaymentInfo;

/**
 * Pay the current order on the payment server's web page. The page reports the result through
 * the JavaScript object added under jsName: success(transactionId), cancel(), fail(), unfinish().
 */
public class WebViewGamePay {
    private Activity activity;
    private GamePayNotifyListener gamePayNotifyListener;
    private WebView webView;

    public WebViewGamePay(Activity activity, GamePayNotifyListener gamePayNotifyListener) {
        this.activity = activity;
        this.gamePayNotifyListener = gamePayNotifyListener;
    }

    /**
     * Returns this so construction and createWebView can be chained; jsName is the global name
     * under which the page reaches the bridge.
     */
    public WebViewGamePay createWebView(RelativeLayout layout, String jsName) {
        webView = new WebView(activity);
        webView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new PaymentJavascript(), jsName);
        layout.addView(webView);
        return this;
    }

    public void postUrl(String data) {
        String url = PaymentInfo.getInstance().getWebViewUrl();
        Log.d("WebViewGamePay", "postUrl : " + url + " <- " + data);
        // data becomes the POST body, turned into bytes with the platform default charset.
        webView.postUrl(url, data.getBytes());
    }

    /**
     * JavaScript interface methods are called on a WebView background thread, so the status is
     * posted to the UI thread before the listener sees it.
     */
    private void notifyOnUiThread(final GamePayNotifyListener.NotifyStatus status) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gamePayNotifyListener.Notify(status);
            }
        });
    }

    private class PaymentJavascript {
        @JavascriptInterface
        public void success(String transactionId) {
            Log.d("WebViewGamePay", "success : " + transactionId);
            // Saved before the UI-thread post, so PaymentInfo already holds the id when the
            // listener runs.
            PaymentInfo.getInstance().setTransactionId(transactionId);
            notifyOnUiThread(GamePayNotifyListener.NotifyStatus.SUCCESS);
        }

        @JavascriptInterface
        public void cancel() {
            Log.d("WebViewGamePay", "cancel");
            notifyOnUiThread(GamePayNotifyListener.NotifyStatus.CANCEL);
        }

        @JavascriptInterface
        public void fail() {
            Log.d("WebViewGamePay", "fail");
            notifyOnUiThread(GamePayNotifyListener.NotifyStatus.ERROR);
        }

        @JavascriptInterface
        public void unfinish() {
            Log.d("WebViewGamePay", "unfinish");
            notifyOnUiThread(GamePayNotifyListener.NotifyStatus.UNFINISH);
        }
    }
}
