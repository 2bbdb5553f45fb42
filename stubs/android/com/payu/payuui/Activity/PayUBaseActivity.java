package com.payu.payuui.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the PayU payment UI's PayUBaseActivity (PayU is a billing service, not served
 * here). Started for result with the payment's "txnid", "amount", "phone" and "email"; it takes
 * no payment and finishes at once with RESULT_CANCELED and extra "result" = "Transaction failed".
 * Only a test may set {@link #paid} to true; then it finishes with RESULT_OK and "result" =
 * "Transaction successful".
 */
public class PayUBaseActivity extends Activity {

    /** Test switch: true makes every payment answer as paid. */
    public static boolean paid = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra("txnid", getIntent().getStringExtra("txnid"));
        if (paid) {
            result.putExtra("result", "Transaction successful");
            setResult(RESULT_OK, result);
        } else {
            result.putExtra("result", "Transaction failed");
            setResult(RESULT_CANCELED, result);
        }
        finish();
    }
}
