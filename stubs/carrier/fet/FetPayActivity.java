/*
 * Stand-in for FET's (Far EasTone) carrier payment SDK screen: it charges nothing and always ends
 * with RESULT_CANCELED (unpaid), so the caller's onActivityResult hears a cancel.
 */
package carrier.fet;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class FetPayActivity extends Activity {
    public static final String EXTRA_CONTENT_ID = "content_id";
    public static final String EXTRA_ORDER_ID = "order_id";
    public static final String EXTRA_AMOUNT = "amount";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("FetPayActivity", "pay : contentId=" + getIntent().getStringExtra(EXTRA_CONTENT_ID)
                + " orderId=" + getIntent().getStringExtra(EXTRA_ORDER_ID)
                + " amount=" + getIntent().getStringExtra(EXTRA_AMOUNT) + " -> unpaid");
        setResult(RESULT_CANCELED);
        finish();
    }
}
