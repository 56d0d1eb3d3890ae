/*
 * Stand-in for Taiwan Mobile's carrier payment SDK: it charges nothing and always answers unpaid
 * (the user cancelled), on the main looper.
 */
package carrier.twm;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class TwmBilling {
    public interface PayCallback {
        /**
         * @param paid          true when the carrier charged the user
         * @param transactionId the carrier's transaction id when paid, else null
         */
        void onResult(boolean paid, String transactionId);
    }

    private Activity activity;

    public TwmBilling(Activity activity) {
        this.activity = activity;
    }

    public void pay(String contentId, String orderId, String amount, final PayCallback callback) {
        Log.d("TwmBilling", "pay : contentId=" + contentId + " orderId=" + orderId + " amount=" + amount + " -> unpaid");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(false, null);
            }
        });
    }
}
