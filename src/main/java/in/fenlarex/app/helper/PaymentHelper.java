package in.fenlarex.app.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.garlerix.Merchant_Order;
import com.garlerix.Order_Placed;
import com.payu.payuui.Activity.PayUBaseActivity;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;
import com.utils.ShmartConfiguration;

import in.fenlarex.app.R;
import in.fenlarex.app.activity.FireBaseChatActivity;
import in.fenlarex.app.activity.PaymentActivity;
import in.fenlarex.app.activity.SummaryActivity;
import in.fenlarex.app.constants.MixPanelConstants;
import in.fenlarex.app.services.CartApiHandler;
import in.fenlarex.app.services.OrderApiHandler;
import in.fenlarex.app.utilities.VerifyUser;
import in.fenlarex.app.utilities.VolleyCallBackInterface;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the payment for an order (cash on delivery, Paytm, PayU or Transerv) and for a payment
 * card in the chat. The payment option arrives as the label of the chosen option, so it is
 * matched against the same string resources the screens show.
 */
public class PaymentHelper {

    // SummaryActivity.onActivityResult reads the PayU answer under this request code.
    private static final int PAYU_REQUEST_CODE = 100;
    private static final String PAYMENT_COD = "cod";
    private static final String PAYMENT_PAYTM = "paytm";
    private static final String PAYMENT_PAYU = "payu";
    private static final String PAYMENT_TRANSERV = "transerv";

    private static PaymentHelper mInstance;
    private Context appContext;

    private PaymentHelper(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized PaymentHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PaymentHelper(context);
        }
        return mInstance;
    }

    /**
     * Syncs the server cart with the chosen payment method, then pays: cash on delivery places the
     * order at once, the online options go through their gateway first. The outcome comes back to
     * the summary screen as the fenlarex_order_placed or fenlarex_order_not_placed broadcast (PayU
     * through its onActivityResult).
     */
    public void makeCompletePayment(final SummaryActivity activity, String paymentOption) {
        final String paymentType = getPaymentType(paymentOption);
        final String transactionId = PAYMENT_COD.equals(paymentType) ? "" : newTransactionId();

        CartApiHandler.updateCart(activity, paymentType, transactionId, new VolleyCallBackInterface() {
            @Override
            public void successCallback(Object response) {
                String amount = String.format(Locale.US, "%.2f", CartHelper.getInstance(appContext).getPayableCost());
                if (PAYMENT_PAYU.equals(paymentType)) {
                    activity.startIntents();
                    activity.startActivityForResult(getPayUIntent(activity, transactionId, amount, SummaryActivity.custMobile), PAYU_REQUEST_CODE);
                } else if (PAYMENT_PAYTM.equals(paymentType)) {
                    startPaytm(activity, transactionId, amount, new PaytmPaymentTransactionCallback() {
                        @Override
                        public void onTransactionSuccess(Bundle inResponse) {
                            OrderApiHandler.createOrder(activity, PAYMENT_PAYTM);
                        }

                        @Override
                        public void onTransactionFailure(String inErrorMessage, Bundle inResponse) {
                            gatewayFailed(activity, PAYMENT_PAYTM, inErrorMessage, transactionId);
                        }
                    });
                } else if (PAYMENT_TRANSERV.equals(paymentType)) {
                    startTranserv(activity, transactionId, amount);
                } else {
                    OrderApiHandler.createOrder(activity, PAYMENT_COD);
                }
            }

            @Override
            public void failureCallback(VolleyError error) {
                String reason = "orderServerFailed";
                String message = "Sorry, we are not able to reach the server.";
                NetworkResponse networkResponse = error.networkResponse;
                // As with a coupon, 400 means the cart's products changed on the server; its
                // "error" holds costchanged / notavailable for the payment screen's dialog.
                if (networkResponse != null && networkResponse.data != null
                        && networkResponse.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    String changed = CartApiHandler.trimMessage(new String(networkResponse.data), "error");
                    if (changed != null) {
                        reason = "products_has_changed_before_order";
                        message = changed;
                    }
                }
                OrderHelper.getInstance(appContext).sendOrderFailBroadCast(activity, reason, message, transactionId);
            }

            @Override
            public void otherCallback() {
                // updateCart calls this as soon as the request is queued; the outcome comes
                // through successCallback or failureCallback.
            }
        });
    }

    /**
     * Sends the user back to the payment screen with the address and mode the summary was given,
     * the option that failed still chosen and the failure message (or the products-changed
     * dialog) shown there.
     */
    public void handlePaymentFailed(Activity activity, int paymentOptionId, String paymentOption, String orderFailMessage, String orderFailReason) {
        Intent current = activity.getIntent();
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtra("in.fenlarex.app.activity.PARAM1", current.getBundleExtra("in.fenlarex.app.activity.PARAM1"));
        intent.putExtra("in.fenlarex.app.activity.MODE", current.getStringExtra("in.fenlarex.app.activity.MODE"));
        intent.putExtra("orderFailMessage", orderFailMessage);
        intent.putExtra("orderFailReason", orderFailReason);
        intent.putExtra("paymentOptionId", paymentOptionId);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Pays a payment card of the chat (orderId is the card's transaction id) through Paytm or
     * PayU, and stores the outcome, "success" or "failure", in prefs PAYMENTS under the
     * transaction id, where the chat list reads it. The chat list is then redrawn.
     */
    public void makeCompleteChatPayment(final Context context, String paymentOption, final String orderId, String amount) {
        if (PAYMENT_PAYU.equals(getPaymentType(paymentOption))) {
            // The PayU screen answers through onActivityResult; a fragment of the chat screen
            // starts it and receives the answer.
            ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                    .add(ChatPayUFragment.newInstance(orderId, amount), ChatPayUFragment.TAG + orderId)
                    .commit();
        } else {
            startPaytm(context, orderId, amount, new PaytmPaymentTransactionCallback() {
                @Override
                public void onTransactionSuccess(Bundle inResponse) {
                    recordChatPayment(context, orderId, "success");
                }

                @Override
                public void onTransactionFailure(String inErrorMessage, Bundle inResponse) {
                    recordChatPayment(context, orderId, "failure");
                }
            });
        }
    }

    private void recordChatPayment(Context context, String transactionId, String status) {
        SharedPreferences.Editor editor = context.getSharedPreferences("PAYMENTS", Context.MODE_PRIVATE).edit();
        editor.putString(transactionId, status);
        editor.commit();
        if (context instanceof FireBaseChatActivity) {
            ((FireBaseChatActivity) context).resetAdapters();
        }
    }

    private String getPaymentType(String paymentOption) {
        if (appContext.getString(R.string.payu_payment).equals(paymentOption)) {
            return PAYMENT_PAYU;
        } else if (appContext.getString(R.string.paytm_wallet_string).equals(paymentOption)) {
            return PAYMENT_PAYTM;
        } else if (appContext.getString(R.string.transerv_payment).equals(paymentOption)) {
            return PAYMENT_TRANSERV;
        }
        return PAYMENT_COD;
    }

    private String newTransactionId() {
        return new VerifyUser(appContext).getCustomerUserName() + "_" + System.currentTimeMillis();
    }

    private String getCustomerMail() {
        return appContext.getSharedPreferences("customer", Context.MODE_PRIVATE).getString("customerMail", null);
    }

    private Intent getPayUIntent(Context context, String transactionId, String amount, String phone) {
        Intent intent = new Intent(context, PayUBaseActivity.class);
        intent.putExtra("txnid", transactionId);
        intent.putExtra("amount", amount);
        intent.putExtra("phone", phone);
        intent.putExtra("email", getCustomerMail());
        return intent;
    }

    private void startPaytm(Context context, String orderId, String amount, PaytmPaymentTransactionCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("ORDER_ID", orderId);
        params.put("CUST_ID", new VerifyUser(appContext).getCustomerUserName());
        params.put("TXN_AMOUNT", amount);
        PaytmPGService service = PaytmPGService.getProductionService();
        service.initialize(new PaytmOrder(params));
        service.startPaymentTransaction(context, callback);
    }

    /**
     * Transerv goes through the Shmart client: Merchant_Order creates the gateway order and opens
     * its checkout page (Pay_Order), which hands the checkout's answer to Order_Status.
     */
    private void startTranserv(final SummaryActivity activity, final String transactionId, String amount) {
        activity.startIntents();
        ShmartConfiguration config = new ShmartConfiguration()
                .setmerchantid(appContext.getString(R.string.shmart_merchant_id))
                .setmerchantusername(appContext.getString(R.string.shmart_merchant_username))
                .setmerchantpassword(appContext.getString(R.string.shmart_merchant_password))
                .setenvironment(appContext.getString(R.string.shmart_environment))
                .setsandboxurl(appContext.getString(R.string.shmart_sandbox_url))
                .setliveurl(appContext.getString(R.string.shmart_live_url));
        Order_Placed orderPlaced = new Order_Placed() {
            @Override
            public void Order_Status(JSONObject result) {
                if (result == null) {
                    OrderHelper.getInstance(appContext).sendOrderFailBroadCast(activity, "networkNotAvailable", "Network not available", transactionId);
                } else if ("0".equals(result.optString("status"))) {
                    // Status 0 is a completed checkout; 1 is a failed one.
                    OrderApiHandler.createOrder(activity, PAYMENT_TRANSERV);
                } else {
                    String message = result.optString("status_msg", result.optString("message", "Transaction failed"));
                    gatewayFailed(activity, PAYMENT_TRANSERV, message, transactionId);
                }
            }
        };
        new Merchant_Order(activity, orderPlaced, getCustomerMail(), SummaryActivity.custMobile, amount, transactionId, config).execute();
    }

    private void gatewayFailed(Context context, String gateway, String message, String transactionId) {
        JSONObject mixpanelEventParams = new JSONObject();
        try {
            mixpanelEventParams.put("detail", message);
            mixpanelEventParams.put("paymentgateway", gateway);
            MixPanelAnalytics.trackEvent(appContext, MixPanelConstants.MixPanelEvent.paymentgateway_failed, mixpanelEventParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OrderHelper.getInstance(appContext).sendOrderFailBroadCast(context, "transactionFailed", message, transactionId);
    }

    /**
     * Starts the PayU screen for a chat payment card and records its answer.
     */
    public static class ChatPayUFragment extends Fragment {

        static final String TAG = "ChatPayU_";
        private static final String TRANSACTION_ID = "transactionId";
        private static final String AMOUNT = "amount";

        static ChatPayUFragment newInstance(String transactionId, String amount) {
            ChatPayUFragment fragment = new ChatPayUFragment();
            Bundle args = new Bundle();
            args.putString(TRANSACTION_ID, transactionId);
            args.putString(AMOUNT, amount);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A recreated fragment is still waiting for the answer of the screen it started.
            if (savedInstanceState == null) {
                PaymentHelper helper = PaymentHelper.getInstance(getActivity());
                String phone = new VerifyUser(getActivity()).getCustomerUserName();
                startActivityForResult(helper.getPayUIntent(getActivity(), getArguments().getString(TRANSACTION_ID),
                        getArguments().getString(AMOUNT), phone), PAYU_REQUEST_CODE);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == PAYU_REQUEST_CODE) {
                String status = (data != null && resultCode == Activity.RESULT_OK) ? "success" : "failure";
                PaymentHelper.getInstance(getActivity()).recordChatPayment(getActivity(), getArguments().getString(TRANSACTION_ID), status);
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
