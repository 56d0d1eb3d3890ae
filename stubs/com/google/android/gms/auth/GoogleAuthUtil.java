// Stand-in for Google Play services' GoogleAuthUtil: gives an OAuth token for a Google account on
// the device. The token is "ya29." + URL-safe Base64 (no padding) of the account name, so the
// server stand-in can map it back to the account.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class GoogleAuthUtil
{
	private static final String ACCOUNT_TYPE = "com.google";

	public static String getToken(Context context, String accountName, String scope) throws AuthenticatorException
	{
		for (Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE))
		{
			if (account.name.equals(accountName))
			{
				Log.d("GoogleAuthUtil", "token for " + accountName + " scope " + scope);
				return "ya29." + Base64.getUrlEncoder().withoutPadding().encodeToString(accountName.getBytes(StandardCharsets.UTF_8));
			}
		}
		throw new AuthenticatorException("Unknown Google account: " + accountName);
	}
}
