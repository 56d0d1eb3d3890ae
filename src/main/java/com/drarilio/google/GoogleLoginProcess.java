/*
 * Drives a Google+ sign-in and sign-out through one PlusClient that is built with two shared
 * callback objects. executeLogin connects the client; when the connection succeeds, onConnected
 * either finishes a pending logout or fetches an OAuth access token on a background thread, stores
 * it in DrariLioInfo and reports to the listener. The isLogout flag is shared between
 * executeLogout and both callbacks, and tells them that a reconnect was made only to sign out.
 * Call setOncompleteListener before login, because the callbacks call the listener without a null
 * check.
 */
package com.drarilio.google;

import android.app.Activity;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.drarilio.login.DrariLioInfo;

public class GoogleLoginProcess {

	/**
	 * Pending failure whose resolution executeLogin replays instead of reconnecting; it is reset
	 * to null when that replay cannot start.
	 */
	private ConnectionResult connectionResult;
	private Activity activity;
	private PlusClient plusClient;
	/**
	 * Code passed to startResolutionForResult, so the host activity must listen for this same
	 * code; it is set by executeLogin.
	 */
	private int requestCode;

	private GoogleOncompleteListener googleOncompleteListener;
	/**
	 * True while a reconnect is in flight only to clear the account; both callbacks check and
	 * reset it before anything else.
	 */
	private boolean isLogout;

	private GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks = new GooglePlayServicesClient.ConnectionCallbacks() {
		@Override
		public void onDisconnected() {
			Log.e("", "");
		}

		@Override
		public void onConnected(Bundle connectionHint) {
			// A connect started by executeLogout on a disconnected client lands here; the flag is
			// cleared first so that the repeated executeLogout call, now on a connected client,
			// takes the clear-and-disconnect branch instead of reconnecting again.
			if (isLogout) {
				isLogout = false;
				executeLogout();
			} else {
				googlePlusGetAccessToken();
			}
		}
	};
	private GooglePlayServicesClient.OnConnectionFailedListener onConnectionFailedListener = new GooglePlayServicesClient.OnConnectionFailedListener() {
		@Override
		public void onConnectionFailed(ConnectionResult result) {
			// A failed logout reconnect is dropped silently; only the flag is reset.
			if (isLogout) {
				isLogout = false;
			} else {
				// A resolvable failure is handed to the activity, and the outcome arrives there
				// under requestCode.
				if (result.hasResolution()) {
					try {
						result.startResolutionForResult(activity, requestCode);

					} catch (IntentSender.SendIntentException e) {
						// If the resolution intent cannot be sent, the connection is simply
						// retried.
						plusClient.connect();
					}
				} else {
					// No resolution is available, so failure is reported to the listener.
					googleOncompleteListener.onFail();
				}
			}
		}
	};

	public GoogleLoginProcess(Activity activity) {
		this.activity = activity;
		plusClient = new PlusClient.Builder(activity, connectionCallbacks, onConnectionFailedListener).build();
	}

	/**
	 * 執行google plus login流程
	 * 
	 * @param requestCode
	 *            由GooglePlus提供(可隨意輸入但需要監聽輸入相同之code)
	 */
	public void executeLogin(int requestCode) {
		// Stored so that onConnectionFailed can start later resolutions with the same code.
		this.requestCode = requestCode;
		if (connectionResult == null) {
			plusClient.connect();
		} else {
			try {
				connectionResult.startResolutionForResult(activity, requestCode);

			} catch (IntentSender.SendIntentException e) {
				connectionResult = null;
				plusClient.connect();
			}
		}
	}

	public void executeLogout() {
		// A connected client clears its default account before disconnecting, so the next login
		// asks for an account again.
		if (plusClient != null && plusClient.isConnected()) {
			plusClient.clearDefaultAccount();
			plusClient.disconnect();
		} else {
			// Otherwise the old client is replaced by a fresh one and connected with the flag set;
			// onConnected then calls executeLogout again on the connected client.
			isLogout = true;
			if (plusClient != null) plusClient.disconnect();
			plusClient = new PlusClient.Builder(activity, connectionCallbacks, onConnectionFailedListener).build();
			plusClient.connect();
		}
	}

	public PlusClient getPlusClient() {
		return plusClient;
	}

	public GoogleLoginProcess setOncompleteListener(GoogleOncompleteListener listener) {
		googleOncompleteListener = listener;
		return this;
	}

	/**
	 * Google+連接成功後根據用戶登入之帳號附發授權碼 token
	 * 取得AccessToken後自動呼叫此method執行回傳事件
	 */
	private void googlePlusGetAccessToken() {
		// Does nothing if the client is not connected.
		if (plusClient != null && plusClient.isConnected()) {
			// GoogleAuthUtil.getToken blocks on the network, so it runs on a new thread; the
			// listener callbacks therefore run on that thread, not the UI thread.
			Thread thread = new Thread(new Runnable() {
				public void run() {
					String SCOPE = "https://www.googleapis.com/auth/plus.login";
					Bundle appActivities = new Bundle();
					appActivities.putString("request_visible_actions", "<app-activity1> <app-activity2>");
					// getToken expects the scope with an oauth2: prefix.
					String scopes = "oauth2:" + SCOPE;
					String token = null;
					try {
						token = GoogleAuthUtil.getToken(activity, plusClient.getAccountName(), scopes);
					} catch (Exception e) {
						// On any exception the message goes to onException with an empty first
						// argument, and no token is stored.
						googleOncompleteListener.onException("", e.getMessage());
						return;
					}
					// The token is stored before onSuccess so that the listener can read it from
					// DrariLioInfo.
					DrariLioInfo.getInstance().setAccessToken(token);
					googleOncompleteListener.onSuccess();
				}
			});
			thread.start();
		}
	}
}
