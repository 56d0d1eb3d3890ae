// Stand-in for Google Play services' PlusClient: signs in with the device's Google account (type
// "com.google" on AccountManager). With one, connect() reports connected; with none, it reports a
// failure whose resolution lets the user add an account. Results are posted on the main looper.
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

public class PlusClient
{
	private static final String TAG = "PlusClient";
	private static final String ACCOUNT_TYPE = "com.google";

	public static class Builder
	{
		private final Context context;
		private final GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks;
		private final GooglePlayServicesClient.OnConnectionFailedListener onConnectionFailedListener;

		public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
				GooglePlayServicesClient.OnConnectionFailedListener onConnectionFailedListener)
		{
			this.context = context;
			this.connectionCallbacks = connectionCallbacks;
			this.onConnectionFailedListener = onConnectionFailedListener;
		}

		public PlusClient build()
		{
			return new PlusClient(context, connectionCallbacks, onConnectionFailedListener);
		}
	}

	private final Context context;
	private final GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks;
	private final GooglePlayServicesClient.OnConnectionFailedListener onConnectionFailedListener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean connected;
	private volatile String accountName;

	private PlusClient(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
			GooglePlayServicesClient.OnConnectionFailedListener onConnectionFailedListener)
	{
		this.context = context;
		this.connectionCallbacks = connectionCallbacks;
		this.onConnectionFailedListener = onConnectionFailedListener;
	}

	public void connect()
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
				if (accounts.length > 0)
				{
					// With several Google accounts the first is taken without asking, whereas Play
					// services has the user choose one.
					accountName = accounts[0].name;
					connected = true;
					Log.d(TAG, "connected as " + accountName);
					connectionCallbacks.onConnected(null);
				}
				else
				{
					Log.d(TAG, "no Google account on the device");
					Intent chooseAccount = AccountManager.newChooseAccountIntent(null, null, new String[] { ACCOUNT_TYPE }, false, null, null, null, null);
					onConnectionFailedListener.onConnectionFailed(new ConnectionResult(chooseAccount));
				}
			}
		});
	}

	public boolean isConnected()
	{
		return connected;
	}

	public String getAccountName()
	{
		return accountName;
	}

	public void clearDefaultAccount()
	{
		accountName = null;
	}

	public void disconnect()
	{
		connected = false;
	}
}
