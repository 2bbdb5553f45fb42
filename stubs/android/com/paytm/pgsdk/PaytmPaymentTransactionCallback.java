package com.paytm.pgsdk;

import android.os.Bundle;

/**
 * Stand-in for the Paytm payment SDK's transaction callback: how PaytmPGService reports the
 * outcome of a transaction (the response bundle carries ORDERID, TXNAMOUNT, STATUS, RESPMSG).
 */
public interface PaytmPaymentTransactionCallback {

    void onTransactionSuccess(Bundle inResponse);

    void onTransactionFailure(String inErrorMessage, Bundle inResponse);
}
