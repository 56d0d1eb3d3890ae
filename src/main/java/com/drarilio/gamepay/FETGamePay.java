package com.drarilio.gamepay;

import android.app.Activity;
import android.content.Intent;

import com.drarilio.payment.PaymentInfo;

import carrier.fet.FetPayActivity;

/**
 * Pay the current order through FET's carrier billing. The answer comes back to the
 * activity's onActivityResult with request code 10001.
 */
public class FETGamePay {
    private Activity activity;

    public FETGamePay(Activity activity) {
        this.activity = activity;
    }

    public void pay() {
        PaymentInfo paymentInfo = PaymentInfo.getInstance();
        Intent intent = new Intent(activity, FetPayActivity.class);
        intent.putExtra(FetPayActivity.EXTRA_CONTENT_ID, paymentInfo.getContentId());
        intent.putExtra(FetPayActivity.EXTRA_ORDER_ID, paymentInfo.getOrderId());
        intent.putExtra(FetPayActivity.EXTRA_AMOUNT, paymentInfo.getProductPrice());
        activity.startActivityForResult(intent, 10001);
    }
}
