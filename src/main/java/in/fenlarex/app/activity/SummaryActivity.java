/*
 * Runs the final checkout screen: it starts the payment for the chosen option, waits for an
 * order-placed or order-not-placed local broadcast, and then shows the result and offers to email
 * the invoice. onCreate bounces to MainActivity on an empty cart; otherwise it wires the views,
 * registers both receivers and only then calls makeCompletePayment. Payment results from a started
 * activity arrive in onActivityResult, which either asks OrderApiHandler to create the order or
 * hands failure details to OrderHelper. The success flag, set only by the success receiver,
 * decides whether back navigation is blocked or leads on to the chat screen.
 */
package in.fenlarex.app.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.android.volley.VolleyError;

import in.fenlarex.app.R;
import in.fenlarex.app.constants.MixPanelConstants;
import in.fenlarex.app.helper.CartHelper;
import in.fenlarex.app.helper.MixPanelAnalytics;
import in.fenlarex.app.helper.OrderHelper;
import in.fenlarex.app.helper.PaymentHelper;
import in.fenlarex.app.helper.ProductHelper;
import in.fenlarex.app.model.Address;
import in.fenlarex.app.services.CustomerApiHandler;
import in.fenlarex.app.services.OrderApiHandler;
import in.fenlarex.app.utilities.ProgressWheel;
import in.fenlarex.app.utilities.VolleyCallBackInterface;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SummaryActivity extends AppCompatActivity {
    /**
     * Static, so it is shared by every instance; onDestroy resets it to false.
     */
    private static Boolean check = false;
    private Bundle addressBundle;
    private String email;
    SharedPreferences emailPrefs;
    /**
     * Static holder for the delivery phone number, filled by startIntents from the address passed
     * in the launching intent.
     */
    public static String custMobile = "";
    private ImageView changeEmail;
    private TextView thankyou_message, campaign_message, emailInvoice, tick, other_message, placing_order, continueButton;
    private CartHelper cartHelper;
    private Button submit, retryButton;
    private int paymentOptionId;
    private ProductHelper productHelper;
    private PaymentHelper paymentHelper;
    private EditText emailEditText;
    private BroadcastReceiver mMessageReceiver, mFailureReceiver, mFailureReceiverLater;
    private ProgressWheel orderProgressBar, emailProgressBar;
    private CheckBox emailInvoiceCheckBox;
    private Handler handler;
    private Runnable killer;
    /**
     * success starts false and is set true only in the order-placed receiver; onBackPressed reads
     * it to decide whether the user may leave.
     */
    private Boolean dialogCheck = false, handlerSet = false, success = false, resumeCheck = false;
    public static Boolean killerSwitch = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the cart check below, because cartHelper is only assigned inside
        // initialize.
        initialize();

        setContentView(R.layout.activity_summary);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        // Bundle that startIntents later reads the serialized Address from.
        addressBundle = this.getIntent().getBundleExtra("in.fenlarex.app.activity.PARAM1");
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.final_checkout_actionbar);

        retryButton = (Button) findViewById(R.id.buttonRetry);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("Summary");
        ImageView backButton = (ImageView) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        final String paymentOption = this.getIntent().getStringExtra("paymentOption");
        // Falls back to -1 when the launching intent carries no option id; the value is forwarded
        // unchanged to the failure handler.
        paymentOptionId = this.getIntent().getIntExtra("paymentOptionId", -1);
        // With an empty cart there is nothing to pay for, so the user is sent to MainActivity in a
        // fresh task, the back stack is cleared and this screen finishes without registering
        // receivers or starting payment.
        if (cartHelper.isCartEmpty()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            this.finish();
        } else {

            CartHelper cartHelper = CartHelper.getInstance(getApplicationContext());


            // Handles the order-placed broadcast: records the analytics event, marks success,
            // swaps the loader for the result messages and sets up the invoice-email controls.
            mMessageReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    JSONObject mixpanelEventParams = new JSONObject();
                    MixPanelAnalytics.trackEvent(context.getApplicationContext(), MixPanelConstants.MixPanelEvent.order_success, mixpanelEventParams);

                    SharedPreferences sharedPref = getSharedPreferences("customer", MODE_PRIVATE);


                    success = true;

                    hideLoader();


                    String thankyou_text = intent.getStringExtra("THANKU_EXTRA_ORDER");
                    String campaign_text = intent.getStringExtra("CAMPAIGN_EXTRA_ORDER");
                    String other_text = intent.getStringExtra("OTHER_EXTRA_ORDER");
                    thankyou_message.setVisibility(View.VISIBLE);
                    // The thank-you view is shown even without a text extra, keeping whatever text
                    // the layout gives it.
                    if (thankyou_text != null) {
                        thankyou_message.setText(thankyou_text);
                    }
                    // Campaign and other messages appear only for non-null, non-empty extras, so a
                    // blank string leaves the view in its layout state.
                    if (campaign_text != null && !campaign_text.equals("")) {
                        campaign_message.setVisibility(View.VISIBLE);
                        campaign_message.setText(campaign_text);
                    }
                    if (other_text != null && !other_text.equals("")) {
                        other_message.setVisibility(View.VISIBLE);
                        other_message.setText(other_text);
                    }
                    continueButton.setVisibility(View.VISIBLE);
                    retryButton.setVisibility(View.GONE);

                    // Also assigns the emailPrefs field that updateEmail later writes through.
                    emailPrefs = getSharedPreferences("customer", MODE_PRIVATE);
                    final String customerMail = emailPrefs.getString("customerMail", null);
                    if (customerMail == null) {
                        emailInvoice.setVisibility(View.VISIBLE);
                        emailInvoiceCheckBox.setVisibility(View.VISIBLE);
                    } else {
                        tick.setText("Your invoice will be mailed to " + customerMail);
                        tick.setVisibility(View.VISIBLE);

                        changeEmail.setVisibility(View.VISIBLE);
                        changeEmail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Switches from the confirmation line to an editable field
                                // prefilled with the stored address, plus the submit button.
                                tick.setVisibility(View.GONE);
                                changeEmail.setVisibility(View.GONE);
                                emailInvoiceCheckBox.setVisibility(View.GONE);
                                emailEditText.setVisibility(View.VISIBLE);
                                emailEditText.setText(customerMail);
                                submit.setVisibility(View.VISIBLE);
                            }
                        });


                    }


                }
            };
            // Handles the order-not-placed broadcast by passing its message and reason extras,
            // together with the payment option name and id from the launching intent, to
            // PaymentHelper.handlePaymentFailed.
            mFailureReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String orderFailureMessage = intent.getStringExtra("orderFailMessage");
                    String orderFailureReason = intent.getStringExtra("orderFailReason");
                    PaymentHelper.getInstance(getApplicationContext()).handlePaymentFailed(SummaryActivity.this, paymentOptionId, paymentOption, orderFailureMessage, orderFailureReason);
                }
            };

            tick = (TextView) findViewById(R.id.tick);
            orderProgressBar = (ProgressWheel) findViewById(R.id.progressBar1);
            emailProgressBar = (ProgressWheel) findViewById(R.id.progressBar2);
            placing_order = (TextView) findViewById(R.id.placing_order);
            thankyou_message = (TextView) findViewById(R.id.thanku_message);
            campaign_message = (TextView) findViewById(R.id.campain_message);
            other_message = (TextView) findViewById(R.id.other_message);
            continueButton = (TextView) findViewById(R.id.continue_shopping);
            emailInvoiceCheckBox = (CheckBox) findViewById(R.id.checkbox1);
            emailEditText = (EditText) findViewById(R.id.edittext1);
            submit = (Button) findViewById(R.id.button1);
            emailInvoice = (TextView) findViewById(R.id.emailInvoice);
            changeEmail = (ImageView) findViewById(R.id.changeEmail);

            // Submit, email spinner, continue button and thank-you text start hidden; the success
            // receiver and the email controls reveal them later.
            submit.setVisibility(View.GONE);
            emailProgressBar.setVisibility(View.GONE);
            continueButton.setVisibility(View.GONE);
            thankyou_message.setVisibility(View.GONE);
            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Valid input starts the server update, then locks the field, shows the
                    // spinner and hides submit so the same address cannot be sent twice while the
                    // request runs.
                    if (isValidEmail(emailEditText.getText())) {

                        updateEmail(emailEditText.getText().toString());
                        emailEditText.setEnabled(false);
                        emailProgressBar.setVisibility(View.VISIBLE);
                        submit.setVisibility(View.GONE);
                    } else {
                        // Invalid input only shows an alert; the empty OK handler just dismisses
                        // it and leaves the field editable.
                        new AlertDialogWrapper.Builder(SummaryActivity.this)
                                .setTitle("Invalid")
                                .setMessage("Please enter a valid email address")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }

                }
            });
            emailInvoiceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking hides the checkbox itself, so it cannot be unchecked from the
                    // screen and the empty else branch does nothing.
                    if (isChecked) {
                        emailInvoice.setVisibility(View.GONE);
                        emailInvoiceCheckBox.setVisibility(View.GONE);
                        emailEditText.setVisibility(View.VISIBLE);
                        // Prefill with the first device account name that looks like an email
                        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
                        Account[] accounts = AccountManager.get(SummaryActivity.this).getAccounts();
                        // Stops at the first match; if no account name matches, the field stays
                        // empty for the user to fill in.
                        for (Account account : accounts) {
                            if (emailPattern.matcher(account.name).matches()) {
                                String possibleEmail = account.name;

                                emailEditText.setText(possibleEmail);
                                break;
                            }
                        }
                        submit.setVisibility(View.VISIBLE);
                    } else {
                    }
                }
            });
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Routed through onBackPressed so continuing shares its success check and
                    // navigation.
                    onBackPressed();
                }
            });
            // Both receivers are registered before payment starts, so a result broadcast sent once
            // payment is under way can reach them.
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("fenlarex_order_placed"));
            LocalBroadcastManager.getInstance(this).registerReceiver(mFailureReceiver, new IntentFilter("fenlarex_order_not_placed"));
            paymentHelper.makeCompletePayment(this, paymentOption);
        }


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String orderFailReason = "";
        String orderFailMessage = "";
        String merchantHash = "";
        // Request code 100 is the only one handled; results for any other code are ignored.
        if (requestCode == 100) {
            // A null data intent is treated as a network failure rather than a declined payment.
            if (data != null) {
                if (resultCode == Activity.RESULT_OK) {
                    // A successful gateway result does not mark success here; the screen waits for
                    // the order-placed broadcast.
                    OrderApiHandler.createOrder(this, "payu");

                } else {
                    JSONObject mixpanelEventParams = new JSONObject();
                    try {
                        // Logs the gateway's result text under "detail"; a JSONException only
                        // prints its trace and the failure broadcast below is still sent.
                        mixpanelEventParams.put("detail", data.getStringExtra("result"));
                        mixpanelEventParams.put("paymentgateway", "payu");
                        MixPanelAnalytics.trackEvent(getApplicationContext(), MixPanelConstants.MixPanelEvent.paymentgateway_failed, mixpanelEventParams);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    orderFailReason = "transactionFailed";
                    orderFailMessage = data.getStringExtra("result");

                    // merchantHash is always passed as an empty string from this method.
                    OrderHelper.getInstance(getApplicationContext()).sendOrderFailBroadCast(this, orderFailReason, orderFailMessage, merchantHash);
                }

            } else {
                orderFailMessage = "Network not available";
                orderFailReason = "networkNotAvailable";
                OrderHelper.getInstance(getApplicationContext()).sendOrderFailBroadCast(this, orderFailReason, orderFailMessage, merchantHash);
            }

        }


    }


    @Override
    public void onBackPressed() {
        // Until an order has been confirmed, back only shows a red snackbar with white text and
        // the activity stays open.
        if (success == false) {
            Snackbar snackbar = Snackbar
                    .make(findViewById(android.R.id.content), "Please wait.. Your order is being placed", Snackbar.LENGTH_SHORT);

            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(Color.RED);

            TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            textView.setGravity(4);
            snackbar.show();
        } else {

            // After success, back opens the chat screen with ORDER_COMPLETED set to true, clearing
            // activities above it, and finishes this one.
            Intent intent = new Intent(this, FireBaseChatActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("ORDER_COMPLETED", true);
            startActivity(intent);
            this.finish();
        }

    }

    public void startIntents() {
        // Requires addressBundle to hold a serialized Address under "address"; its phone is copied
        // into the static custMobile.
        Address address = (Address) addressBundle.getSerializable("address");
        custMobile = address.getPhone();
    }


    public void showLoader() {
        orderProgressBar.setVisibility(View.VISIBLE);
        placing_order.setVisibility(View.VISIBLE);
    }

    public void showNonCancelableBar() {
    }

    /**
     * Hides both the spinner and the "placing order" text; called when the order-placed broadcast
     * arrives.
     */
    public void hideLoader() {
        orderProgressBar.setVisibility(View.GONE);
        placing_order.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-fetches the helper singletons on every resume, replacing the fields set in onCreate.
        initialize();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        check = false;
        // Unregisters both local receivers so they stop receiving broadcasts once the activity is
        // gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFailureReceiver);


    }

    /**
     * Sends the address to the server and updates the screen from the callback; the success path
     * saves it through emailPrefs, which the order-placed receiver assigns.
     */
    public void updateEmail(final String email) {
        VolleyCallBackInterface volleyCallBackInterface = new VolleyCallBackInterface() {
            @Override
            public void successCallback(Object result) {
                // On success the address is kept in the field and in the "customerMail"
                // preference, so the next order-placed broadcast shows it in the confirmation line
                // instead of the opt-in checkbox.
                SummaryActivity.this.email = email;
                emailInvoice.setVisibility(View.GONE);
                emailInvoiceCheckBox.setVisibility(View.GONE);
                emailProgressBar.setVisibility(View.GONE);
                tick.setVisibility(View.VISIBLE);
                tick.setText("Your invoice will be mailed to " + email);
                emailEditText.setVisibility(View.GONE);
                SharedPreferences.Editor editor = emailPrefs.edit();
                editor.putString("customerMail", email);
                // commit writes the preference synchronously before the callback returns.
                editor.commit();


            }

            @Override
            public void failureCallback(VolleyError error) {
                // Failure hides the input and spinner and turns the message line red; the address
                // is not saved, so the preference keeps its earlier value.
                emailInvoice.setVisibility(View.GONE);
                emailInvoiceCheckBox.setVisibility(View.GONE);
                tick.setVisibility(View.VISIBLE);
                tick.setText("Unable to update your email due to internet issue");
                emailProgressBar.setVisibility(View.GONE);
                emailEditText.setVisibility(View.GONE);
                tick.setTextColor(Color.RED);


            }

            @Override
            public void otherCallback() {
                // Gives the same red message and hidden controls as failureCallback.
                emailInvoice.setVisibility(View.GONE);
                emailInvoiceCheckBox.setVisibility(View.GONE);
                tick.setVisibility(View.VISIBLE);
                tick.setText("Unable to update your email due to internet issue");
                emailProgressBar.setVisibility(View.GONE);
                emailEditText.setVisibility(View.GONE);
                tick.setTextColor(Color.RED);


            }
        };
        CustomerApiHandler.updateCustomerEmail(getApplicationContext(), volleyCallBackInterface, email);


    }

    public final static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }


    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Assigns the product, payment and cart helpers from the application context; onCreate and
     * onResume both call it, and onCreate needs it done before the cart check and the payment
     * call.
     */
    private void initialize() {

        productHelper = ProductHelper.getInstance(getApplicationContext());
        paymentHelper = PaymentHelper.getInstance(getApplicationContext());
        cartHelper = CartHelper.getInstance(getApplicationContext());


    }
}
