package com.paytm.pgsdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Paytm payment SDK's PaytmPGService (Paytm is a billing service, not served
 * here). It takes no payment: every transaction answers, as the SDK does after its own screen,
 * on the main thread with onTransactionFailure ("Transaction failed", STATUS TXN_FAILURE).
 * Only a test may set {@link #paid} to true; then it answers onTransactionSuccess (TXN_SUCCESS).
 */
public class PaytmPGService {

    /** Test switch: true makes every transaction answer as paid. */
    public static boolean paid = false;

    private PaytmOrder order;

    public static PaytmPGService getProductionService() {
        return new PaytmPGService();
    }

    public void initialize(PaytmOrder order) {
        this.order = order;
    }

    public void startPaymentTransaction(Context context, final PaytmPaymentTransactionCallback callback) {
        final Bundle response = new Bundle();
        response.putString("ORDERID", order.getRequestParamMap().get("ORDER_ID"));
        response.putString("TXNAMOUNT", order.getRequestParamMap().get("TXN_AMOUNT"));
        final boolean answerPaid = paid;
        if (answerPaid) {
            response.putString("STATUS", "TXN_SUCCESS");
            response.putString("RESPMSG", "Txn Successful.");
        } else {
            response.putString("STATUS", "TXN_FAILURE");
            response.putString("RESPMSG", "Transaction failed");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (answerPaid) {
                    callback.onTransactionSuccess(response);
                } else {
                    callback.onTransactionFailure("Transaction failed", response);
                }
            }
        });
    }
}
