/*
 * Callbacks for an operation that finished with an Error, or for a close.
 */
package com.drarilio.invite;

public interface OnCompleteListener {
	public void onComplete(com.drarilio.login.Error e);
	public void onClose();
}
