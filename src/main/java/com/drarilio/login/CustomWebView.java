/*
 * Wraps a WebView that is built on demand, attached to a caller-supplied RelativeLayout, loaded by
 * POST, and detached again from Java, from page script, or when the page navigates to about:blank.
 * Callers chain createWebView, then addView, then postUrl. addView adds the webView field, and
 * postUrl skips its work while that field is null, so both depend on createWebView having run. One
 * progress dialog is created lazily on the first navigation, shown while pages load and dismissed
 * when one finishes. The optional listener hears onOpen after each post and onClose on each close
 * call.
 */
package com.drarilio.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.drarilio.payment.MyWebChromeClient;
import com.drarilio.tool.CustomProgressDialog;
import com.drarilio.tool.Utilities;

import org.apache.http.util.EncodingUtils;

public class CustomWebView 
{
	public interface OnWebViewListener
	{
		void onOpen(); //轉進後指定網址
		void onClose(); //關閉虛擬網頁webview
	}
	private Activity activity;
	private WebView webView;
	private OnWebViewListener onWebViewListener; 
	private Object javaScriptObject;
	/**
	 * Created by whichever of shouldOverrideUrlLoading or onPageStarted runs first, then reused
	 * for every later page; it is not cancelable, so the user cannot dismiss it while a page
	 * loads.
	 */
	private CustomProgressDialog progressDialog;
	private RelativeLayout pageLayout;
	
	/**
	 * Only stores references; no view exists until createWebView runs.
	 */
	public CustomWebView(Activity mactivity, RelativeLayout rl)
	{
		this.activity = mactivity;
		this.pageLayout=rl;
	}
	
	/**
	 * Returns this so the call can be chained with setOnWebViewListener and addView.
	 */
	public CustomWebView createWebView()
	{
		webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach the closeWebview method below through the global name drarilioSDK.
        webView.addJavascriptInterface(new javaScriptObj(), "drarilioSDK");      
        // When page script closes its window, that window's view is also removed from the layout.
        webView.setWebChromeClient(new MyWebChromeClient(){
        	public void onCloseWindow(WebView window){
        		super.onCloseWindow(window);
        		pageLayout.removeView(window);
        	}
        });
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

	    webView.setWebViewClient(new WebViewClient(){
	        @Override
	        public boolean shouldOverrideUrlLoading(final WebView view, final String url) 
	        {
				if (view != null) 
				{
					if (progressDialog == null) {
						progressDialog = new CustomProgressDialog(activity,Utilities.getStyleID(activity, "CommProgressDialog"));
						progressDialog.setMessage("Loading");
						progressDialog.setCancelable(false);
					}

					if (!progressDialog.isShowing()) 
						progressDialog.show();
					view.loadUrl(url);
				}
				return true;
	        }
	        
	        @Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) 
	        {
	        	if (progressDialog == null) {
					progressDialog = new CustomProgressDialog(activity,Utilities.getStyleID(activity, "CommProgressDialog"));
					progressDialog.setMessage("Loading");
					progressDialog.setCancelable(false);
				}

				if (!progressDialog.isShowing()) 
					progressDialog.show();
	        }
	        @Override
	        public void onPageFinished(WebView view, String url) 
	        {
	        	if (progressDialog != null && progressDialog.isShowing()) 
	        		progressDialog.dismiss();
	        	// Navigating to about:blank detaches the view directly rather than through close,
	        	// so the listener's onClose is not fired on this path.
	        	if(url.equalsIgnoreCase("about:blank"))
	        	{
	        		pageLayout.removeView(webView);
	        	}
	        }
	        
	    });
	    
	    return this;
	}
	/**
	 * Height is a share of the screen height taken from a reference design: 880 of 1080 in
	 * landscape, 1720 of 1920 in portrait. Example: a landscape height of 720 pixels gives
	 * (int)(880*720/1080) = 586.
	 */
	public void addView()
	{
		// 處理螢幕轉向參數
		DisplayMetrics myDisplayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(myDisplayMetrics);
		float screenHeight = (float)myDisplayMetrics.heightPixels;
		RelativeLayout.LayoutParams myWebViewParams;
		
		if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			myWebViewParams=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)((float)880*screenHeight/1080));
		}else{
			myWebViewParams=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)((float)1720*screenHeight/1920));
		}
		
		pageLayout.addView(webView,myWebViewParams);
	}
	
	/**
	 * Sends postData as the request body, then reports onOpen; both steps are skipped when no
	 * WebView has been created.
	 */
	public void postUrl(String url, String postData)
	{
		if(webView != null)
		{
			webView.postUrl(url, EncodingUtils.getBytes(postData, "base64"));
			if(onWebViewListener != null)
				onWebViewListener.onOpen();
		}
	}
	
	/**
	 * The listener is told first, then the view is taken out of pageLayout.
	 */
	public void close()
	{
		if(onWebViewListener != null)
			onWebViewListener.onClose();
		pageLayout.removeView(webView);
	}

	
	/**
	 * 與 js 呼叫的傳值函式
	 */
	@SuppressLint("JavascriptInterface")
	public class javaScriptObj
	{
		@JavascriptInterface
		public void closeWebview()
		{
			// JavaScript interface methods run on a WebView background thread, so the close is
			// posted to the UI thread, where views may be touched.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(webView != null)
						close();
				}
				
			});
		}
	}
	public CustomWebView setOnWebViewListener(OnWebViewListener onWebViewListener)
	{
		this.onWebViewListener = onWebViewListener;
		return this;
	}	
}
