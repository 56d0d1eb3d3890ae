package com.drarilio.payment;

import android.os.Message;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Serves pages that open windows (window.open, target="_blank") in a WebView with multiple
 * windows enabled: each new window is a WebView laid over the opener in the opener's parent
 * layout, and is taken out of its layout when the page closes it.
 */
public class MyWebChromeClient extends WebChromeClient {

	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
		WebView window = new WebView(view.getContext());
		window.getSettings().setJavaScriptEnabled(view.getSettings().getJavaScriptEnabled());
		window.setWebChromeClient(this);

		ViewParent parent = view.getParent();
		if (parent instanceof ViewGroup)
			((ViewGroup) parent).addView(window, view.getLayoutParams());

		WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
		transport.setWebView(window);
		resultMsg.sendToTarget();
		return true;
	}

	@Override
	public void onCloseWindow(WebView window) {
		ViewParent parent = window.getParent();
		if (parent instanceof ViewGroup)
			((ViewGroup) parent).removeView(window);
	}
}
