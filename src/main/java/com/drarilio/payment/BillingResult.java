/*
 * Callback for a transaction order id or an error code and message.
 */
package com.drarilio.payment;

public interface BillingResult {
	public void NotifyTXID(String orderID);
	public void onError(int errorCode, String errorMessage);
}
