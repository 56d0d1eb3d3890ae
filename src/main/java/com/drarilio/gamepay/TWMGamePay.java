/*
 * Starts a TwmBilling payment for the order held in PaymentInfo, passing its content id, order id
 * and price, and turns the callback into a GamePayNotifyListener status. A paid result first saves
 * the transaction id into PaymentInfo and then reports SUCCESS; any unpaid result is reported as
 * CANCEL, never ERROR.
 */
package com.drarilio.gamepay;

import android.app.Activity;
import android.util.Log;

import com.drarilio.payment.PaymentInfo;

import carrier.twm.TwmBilling;

/**
 * Pay the current order through Taiwan Mobile's carrier billing
 */
public class TWMGamePay {
    private Activity activity;
    private GamePayNotifyListener gamePayNotifyListener;

    public TWMGamePay(Activity activity, GamePayNotifyListener gamePayNotifyListener) {
        this.activity = activity;
        this.gamePayNotifyListener = gamePayNotifyListener;
    }

    public void pay() {
        PaymentInfo paymentInfo = PaymentInfo.getInstance();
        new TwmBilling(activity).pay(paymentInfo.getContentId(), paymentInfo.getOrderId(), paymentInfo.getProductPrice(), new TwmBilling.PayCallback() {
            @Override
            public void onResult(boolean paid, String transactionId) {
                Log.d("TWMGamePay", "onResult : paid=" + paid + " transactionId=" + transactionId);
                if (paid) {
                    // The id is stored before notifying, so the listener can already read it from
                    // PaymentInfo.
                    PaymentInfo.getInstance().setTransactionId(transactionId);
                    gamePayNotifyListener.Notify(GamePayNotifyListener.NotifyStatus.SUCCESS);
                } else {
                    gamePayNotifyListener.Notify(GamePayNotifyListener.NotifyStatus.CANCEL);
                }
            }
        });
    }
}
