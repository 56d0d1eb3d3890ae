package com.drarilio.facebook;

import android.os.Bundle;

import com.facebook.FacebookException;

/**
 * Outcome of a Facebook login, share or invitation. Exactly one method is called per request.
 */
public interface FacebookOncompleteListener
{
	public void onSuccess(Bundle values);

	public void onFail();

	public void onCancel();

	public void onException(FacebookException e);
}
