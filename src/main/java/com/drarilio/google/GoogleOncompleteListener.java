/*
 * Callbacks through which a Google sign-in reports success, failure, cancellation or an exception.
 */
package com.drarilio.google;

public interface GoogleOncompleteListener {
	public void onSuccess();

	public void onFail();

	public void onCancel();

	public void onException(String message, String detail);
}
