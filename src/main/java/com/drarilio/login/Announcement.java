/*
 * Shows a modal announcement dialog whose title and HTML body come from DrariLioInfo. The
 * constructor measures the screen, picks landscape or portrait by comparing width with height, and
 * derives scale factors against a 1920x1080 design grid. Each call to show rebuilds the dialog
 * content with sizes multiplied by those factors. If the caller supplies a click listener, it
 * handles both the close button and the back key; otherwise both of them call close.
 */
package com.drarilio.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.drarilio.payment.MyWebChromeClient;
import com.drarilio.tool.Utilities;

public class Announcement {

	/**
	 * Ratio of actual pixels to the design grid on each axis; for example, a 1280x720 landscape
	 * screen gives WRate = 1280/1920 ≈ 0.667 and HRate = 720/1080 ≈ 0.667.
	 */
	float WRate, HRate;
	/**
	 * Stores an OrientationType ordinal, which show compares to choose the post size.
	 */
	private int OrientationTye;
	private RelativeLayout dialog_c;
	private Activity activity;
	private DisplayMetrics myDisplayMetrics;
	private Dialog dialog;
	private View.OnClickListener onClickListener;

	public Announcement(Activity activity, String account, View.OnClickListener onClickListener) {

		this.activity = activity;
		this.onClickListener = onClickListener;
		myDisplayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(myDisplayMetrics);
		// Only a strictly wider screen counts as landscape; a square screen is treated as
		// portrait.
		if (myDisplayMetrics.widthPixels > myDisplayMetrics.heightPixels) {
			this.WRate = myDisplayMetrics.widthPixels / 1920f;
			this.HRate = myDisplayMetrics.heightPixels / 1080f;
			OrientationTye = DrarilioLogin.OrientationType.landscape.ordinal();
		} else {
			this.WRate = myDisplayMetrics.widthPixels / 1080f;
			this.HRate = myDisplayMetrics.heightPixels / 1920f;
			OrientationTye = DrarilioLogin.OrientationType.portrait.ordinal();
		}
		dialog = new Dialog(activity, Utilities.getStyleID(activity, "MyDialog"));
		dialog.setContentView(Utilities.getLayoutID(activity, "pwd_dialog_layout"));
		// The mainLayout view must be a RelativeLayout, or this cast throws.
		dialog_c = (RelativeLayout) dialog.findViewById(Utilities.getItemID(activity, "mainLayout"));

		dialog_c.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_announcecmet_dialog"));

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Acts only on the key-up of back, and returns true for every key, so the dialog's
				// default back handling never runs.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					// The listener receives a null view here, so it must not rely on its view
					// argument.
					if (Announcement.this.onClickListener != null)
						Announcement.this.onClickListener.onClick(null);
					else
						close();
				}
				return true;
			}
		});
	}

	public void show() {

		if (dialog != null && dialog_c != null) {

		} else
			Log.e(toString(), "Calling this mwthod without building announcement dialog first");

		// Clears views from any earlier show, so repeated calls do not stack duplicate content.
		dialog_c.removeAllViews();

		int postWidth, postHeight;
		if (OrientationTye == DrarilioLogin.OrientationType.landscape.ordinal()) {
			// The post area is 1280x900 design units in landscape and the swap in portrait; on the
			// 1280x720 screen above it becomes 853x600 pixels.
			postWidth = (int) (1280f * this.WRate);
			postHeight = (int) (900f * this.HRate);
		} else {
			postWidth = (int) (900f * this.WRate);
			postHeight = (int) (1280f * this.HRate);
		}

		dialog_c.getLayoutParams().width = postWidth;
		dialog_c.getLayoutParams().height = postHeight;

		dialog_c.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_announcecmet_dialog"));
		// Taps outside cannot dismiss the dialog, so only the button or the back key closes it.
		dialog.setCanceledOnTouchOutside(false);

		// title of the post
		CustomTextView postTitleStr = new CustomTextView(activity, myDisplayMetrics.density);
		// Fixed ID that the BELOW rules of the gray panel and the web view refer to.
		postTitleStr.setId(0x9011);
		postTitleStr.setTextColor(Color.WHITE);
		postTitleStr.setText(DrariLioInfo.getInstance().getPostTitle());
		postTitleStr.setGravity(Gravity.CENTER_HORIZONTAL);
		// Resizes the title text to fit 80 design units of height inside a row 100 units tall.
		postTitleStr.setViewSizeForHeight(DrariLioInfo.getInstance().getPostTitle(), (int) (80f * this.HRate));

		RelativeLayout.LayoutParams postTitleStrParams = new RelativeLayout.LayoutParams(postWidth, (int) (100f * this.HRate));
		postTitleStrParams.setMargins(0, (int) (10f * this.WRate), 0, 0);
		dialog_c.addView(postTitleStr, postTitleStrParams);

		// light gray layout behind the post
		RelativeLayout shadowsLayout = new RelativeLayout(activity);
		shadowsLayout.setId(0x0917);
		shadowsLayout.setBackgroundColor(Color.LTGRAY);

		// The gray panel is 80 units narrower and 176 units shorter than the post; the web view is
		// 8 units smaller on each axis, centred, with a 4-unit top margin, so a border of about 4
		// units shows around it.
		RelativeLayout.LayoutParams shadowsLayoutParams = new RelativeLayout.LayoutParams(postWidth - (int) (80f * this.WRate), postHeight
				- (int) (176f * this.HRate));
		shadowsLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		shadowsLayoutParams.addRule(RelativeLayout.BELOW, postTitleStr.getId());
		dialog_c.addView(shadowsLayout, shadowsLayoutParams);

		// set up a webview
		WebView web = new WebView(activity);
		web.setId(0x9018);
		WebSettings webSetting = web.getSettings();
		webSetting.setJavaScriptEnabled(true);
		webSetting.setSupportMultipleWindows(true);
		webSetting.setSupportZoom(true);
		web.setWebChromeClient(new MyWebChromeClient());
		web.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		web.setHorizontalScrollBarEnabled(false);
		web.setOnKeyListener(new View.OnKeyListener() {
			// 覆蓋WebView按下【任意鍵】行為
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back is left unhandled so that it reaches the dialog's key listener; every other
				// key is consumed.
				if (keyCode == KeyEvent.KEYCODE_BACK)
					return false;
				return true;
			}
		});

		web.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				if (view != null)
					view.loadUrl(url);
				return true;
			}
		});
		web.loadDataWithBaseURL("", DrariLioInfo.getInstance().getPostValue(), "text/html", "UTF-8", "");

		RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(postWidth - (int) (88f * this.WRate), postHeight
				- (int) (184f * this.HRate));
		webParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		webParams.setMargins(0, (int) (4f * this.HRate), 0, 0);
		webParams.addRule(RelativeLayout.BELOW, postTitleStr.getId());
		dialog_c.addView(web, webParams);

		// close button
		RelativeLayout enterLayout = new RelativeLayout(activity);
		enterLayout.setId(0x0202);
		enterLayout.setBackgroundResource(Utilities.getDrawableID(activity, "drarilio_close_button"));

		// The close button is a square sized from HRate alone, pinned to the top-right corner.
		RelativeLayout.LayoutParams enterLayoutParams = new RelativeLayout.LayoutParams((int) (100f * this.HRate), (int) (100f * this.HRate));
		enterLayoutParams.setMargins(0, (int) (10f * this.WRate), (int) (10f * this.WRate), 0);
		enterLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		dialog_c.addView(enterLayout, enterLayoutParams);

		if (onClickListener != null) {
			enterLayout.setOnClickListener(onClickListener);
		} else {
			enterLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					close();
				}
			});
		}

		// The dialog is shown only when hidden, so calling show on an open dialog refreshes its
		// content in place.
		if (dialog != null && !dialog.isShowing())
			dialog.show();

	}

	/**
	 * Does nothing if the dialog is not showing, so repeated calls are harmless.
	 */
	public void close() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
}
