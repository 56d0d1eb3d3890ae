/*
 * Persists a single pending third-party order as five string entries in a SharedPreferences handed
 * in by the caller. setSharedPreferences must run before any getter, store or clear, because each
 * of them reads or edits that object. storePreviousOrder overwrites all five values together and
 * clearPreviousOrder removes them, after which the getters fall back to "0" for the order id and
 * "" for the rest.
 */
package com.drarilio.gamepay;

import android.content.SharedPreferences;

/**
 * The last paid third-party order that is not verified yet, kept in the DRARILIO preferences
 */
public class PreviousOrder {
    private static final String KEY_ACCOUNT = "GAMEPAY_PREVIOUS_ACCOUNT";
    private static final String KEY_ORDER_ID = "GAMEPAY_PREVIOUS_ORDER_ID";
    private static final String KEY_ORDER_INFO = "GAMEPAY_PREVIOUS_ORDER_INFO";
    private static final String KEY_TRANSACTION_ID = "GAMEPAY_PREVIOUS_TRANSACTION_ID";
    private static final String KEY_VERIFY_URL = "GAMEPAY_PREVIOUS_VERIFY_URL";

    private static PreviousOrder instance = null;
    private SharedPreferences sharedPreferences;

    public static PreviousOrder getInstance() {
        if (instance == null) {
            instance = new PreviousOrder();
        }
        return instance;
    }

    public void setSharedPreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    /**
     * @return the previous order id, "0" when there is none
     */
    public String getPreviousOrderId() {
        return sharedPreferences.getString(KEY_ORDER_ID, "0");
    }

    public void storePreviousOrder(String account, String orderId, String orderInfo, String transactionId, String verifyUrl) {
        // commit writes synchronously, and all five keys go into one edit, so a reader never sees
        // part of a new order mixed with the old one.
        sharedPreferences.edit()
                .putString(KEY_ACCOUNT, account)
                .putString(KEY_ORDER_ID, orderId)
                .putString(KEY_ORDER_INFO, orderInfo)
                .putString(KEY_TRANSACTION_ID, transactionId)
                .putString(KEY_VERIFY_URL, verifyUrl)
                .commit();
    }

    public String getAccount() {
        return sharedPreferences.getString(KEY_ACCOUNT, "");
    }

    public String getPreviousOrderInfo() {
        return sharedPreferences.getString(KEY_ORDER_INFO, "");
    }

    public String getPreviousTransactionId() {
        return sharedPreferences.getString(KEY_TRANSACTION_ID, "");
    }

    public String getPreviousVerifyUrl() {
        return sharedPreferences.getString(KEY_VERIFY_URL, "");
    }

    public void clearPreviousOrder() {
        // Removes the keys instead of blanking them, so afterwards getPreviousOrderId returns "0"
        // and the other getters return "".
        sharedPreferences.edit()
                .remove(KEY_ACCOUNT)
                .remove(KEY_ORDER_ID)
                .remove(KEY_ORDER_INFO)
                .remove(KEY_TRANSACTION_ID)
                .remove(KEY_VERIFY_URL)
                .commit();
    }
}
