/*
 * Runs the checkout payment screen. It shows the cart totals, a coupon field and a radio group of
 * payment options, then sends the chosen option on to SummaryActivity. onCreate wires the views
 * and checks a starting option. Each onResume rebuilds the progress dialog, shows the options
 * Config turns on, recalculates the cart and registers a coupon-failure receiver, which onPause
 * unregisters. Applying a coupon disables the place-order button, stores the code in the shared
 * CartHelper and calls CartApiHandler; a failure broadcast clears the code and enables the button
 * again.
 */
package in.fenlarex.app.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import in.fenlarex.app.R;
import in.fenlarex.app.constants.MixPanelConstants;
import in.fenlarex.app.helper.CartHelper;
import in.fenlarex.app.helper.DialogueHelper;
import in.fenlarex.app.helper.MixPanelAnalytics;
import in.fenlarex.app.helper.ProductHelper;
import in.fenlarex.app.model.Address;
import in.fenlarex.app.model.Config;
import in.fenlarex.app.services.CartApiHandler;
import in.fenlarex.app.utilities.DialogueCallBackInterface;
import in.fenlarex.app.utilities.ProgressWheel;

import org.json.JSONObject;

/**
 * Checkout Payment Screen
 * Display all the Payment Options : COD , Tranzerv , PayTm , PayU
 */

public class PaymentActivity extends AppCompatActivity {

    /**
     * Cost labels are filled from CartHelper as "Rs " plus one decimal place.
     */
    private TextView couponText,payableCost,discountCost,totalCost,deliveryCost;
    public TextView successText;
    private RelativeLayout placeOrder;
    private Button applyCouponButton;
    public ProgressWheel progressBar;
    public String coupon = null;
    /**
     * Built in initialize, so it is null until the first onResume; the show and hide methods below
     * must only run after that.
     */
    private MaterialDialog nonCancelableProgress;
    private Bundle bundle;
    /**
     * A new receiver is created and registered on each onResume and unregistered on each onPause,
     * so one instance is registered only while the screen is resumed.
     */
    private BroadcastReceiver couponFailureReceiver;
    public static String dialogTypeIntent = "activity.PaymentActivity.dialogTypeIntent";
    public static String paymentModeFailedIntent = "activity.PaymentActivity.paymentModeFailedIntent";
    /**
     * Extra keys the coupon-failure receiver reads from the "fenlarex_coupon_not_placed"
     * broadcast.
     */
    public static String couponFailMessageIntent = "activity.PaymentActivity.couponFailMessageIntent";
    public static String couponFailReasonIntent = "activity.PaymentActivity.couponFailReasonIntent";
    int defaultPaymentOptionId = -1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        progressBar = (ProgressWheel) this.getWindow().getDecorView().findViewById(R.id.progressBar);
        CartHelper cartHelper = CartHelper.getInstance(getApplicationContext());
        // Drops any coupon code still held by the CartHelper singleton, so a code from an earlier
        // visit is not carried into this checkout.
        cartHelper.clearCouponCode();
        couponText = (TextView)findViewById(R.id.addVoucherCodeText);
        Paint paint = new Paint();
        paint.setARGB(0, 255, 255, 255);
        paint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
        payableCost = (TextView) findViewById(R.id.payableCost);
        discountCost = (TextView) findViewById(R.id.discountCost);
        totalCost = (TextView) findViewById(R.id.totalCost);
        deliveryCost = (TextView) findViewById(R.id.deliveryCost);
        successText = (TextView)findViewById(R.id.coupon_successfull);
        applyCouponButton = (Button) findViewById(R.id.processVoucherButton);
        getSupportActionBar().setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.final_checkout_actionbar);
        TextView titleTextView = (TextView) findViewById(R.id.title);
        titleTextView.setText("Checkout");
        ImageView iv = (ImageView)findViewById(R.id.backButton);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        placeOrder = (RelativeLayout) findViewById(R.id.placeOrderContainer);
        attachEvents();


        // A caller that sets orderFailMessage must also set orderFailReason, because equals is
        // called on the reason without a null check. The reason
        // "products_has_changed_before_order" is handed to ProductHelper; any other reason shows
        // the message in a red snackbar with white text.
        if(getIntent().getStringExtra("orderFailMessage") != null){
            String orderFailMessage = getIntent().getStringExtra("orderFailMessage");
            if(getIntent().getStringExtra("orderFailReason").equals("products_has_changed_before_order")){
                ProductHelper.getInstance(getApplicationContext()).handleProductsChangedBeforePlacingOrder(PaymentActivity.this,orderFailMessage);
            }else{
                Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), orderFailMessage, Snackbar.LENGTH_LONG);
                View view = snackbar.getView();
                view.setBackgroundColor(Color.RED);
                TextView tv = (TextView) view.findViewById(R.id.snackbar_text);
                tv.setTextColor(Color.WHITE);
                snackbar.show();
            }

        }


        RadioGroup mRadioGroup = (RadioGroup) findViewById(R.id.paymentOptions);
        // -1 means no earlier choice was passed in, so the first shown option is checked: cash on
        // delivery when Config turns it on, otherwise Paytm, which is always shown. This leaves
        // one button always checked, which placeOrder relies on when it looks up the selected
        // button.
        defaultPaymentOptionId =  getIntent().getIntExtra("paymentOptionId",-1);
        if(defaultPaymentOptionId != -1)
            mRadioGroup.check(defaultPaymentOptionId);
        else
            mRadioGroup.check(Config.isCODActive(this) ? R.id.codRadioButton : R.id.paytmRadioButton);

    }

    @Override
    public void onBackPressed() {
        // Adds a left-to-right slide after the default back handling finishes the screen.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Hides the spinner, rewrites total, discount and payable cost and enables the button again;
     * delivery cost is left as set by initialize. For example, a payable cost of 249.96 is shown
     * as "Rs 250.0".
     */
    public void refreshScreen(){
        CartHelper cartHelper = CartHelper.getInstance(getApplicationContext());
        progressBar.setVisibility(View.INVISIBLE);
        totalCost.setText("Rs "+String.format("%.1f",cartHelper.getTotalCost()));
        discountCost.setText("Rs "+String.format("%.1f",cartHelper.getDiscount()));
        payableCost.setText("Rs "+String.format("%.1f",cartHelper.getPayableCost()));
        enablePlaceOrderButton();

    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(couponFailureReceiver);
    }

    /**
     * The three branches pick the background API by SDK level. Below Jelly Bean they use the
     * deprecated setBackgroundDrawable. From Lollipop they use the theme-aware getDrawable. In
     * between they use setBackground with the plain getDrawable. Each call replaces the click
     * listener rather than adding one.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void enablePlaceOrderButton(){
        final Intent intent = getIntent();
        final int sdk = Build.VERSION.SDK_INT;
        View border = placeOrder.findViewById(R.id.placeOrderBorder);
        if(sdk<Build.VERSION_CODES.JELLY_BEAN){
            placeOrder.setBackgroundDrawable(getResources().getDrawable(R.drawable.add_new_address_selector));
            border.setBackgroundDrawable(getResources().getDrawable(R.color.lightGreen));
        }else if(sdk>=Build.VERSION_CODES.LOLLIPOP){
            placeOrder.setBackground(getResources().getDrawable(R.drawable.add_new_address_selector, getTheme()));
            border.setBackground(getResources().getDrawable(R.color.lightGreen, getTheme()));
        }else{
            placeOrder.setBackground(getResources().getDrawable(R.drawable.add_new_address_selector));
            border.setBackground(getResources().getDrawable(R.color.lightGreen));
        }
        TextView placeOrderText=(TextView) placeOrder.findViewById(R.id.placeOrder);
        placeOrderText.setTextColor(getResources().getColor(R.color.lightGreen));
        placeOrder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Positive and neutral answers both place the order; a negative answer leaves the
                // user on this screen.
                DialogueCallBackInterface dialogueCallBackInterface = new DialogueCallBackInterface() {
                    @Override
                    public void positiveCallback() {
                        placeOrder();
                    }

                    @Override
                    public void negativeCallback() {
                    }

                    @Override
                    public void neutralCallback() {
                        placeOrder();
                    }
                };
                DialogueHelper.serviceTimeDialogue(PaymentActivity.this,dialogueCallBackInterface);
            }
        });

    }
    /**
     * Forwards the PARAM1 bundle and MODE string it was started with. That bundle must hold a
     * Serializable Address under "address", or the cast and getPhone below fail.
     */
    public void placeOrder() {
        // The proceed_payment event is sent with an empty JSON property object.
        MixPanelAnalytics.trackEvent(getApplicationContext(), MixPanelConstants.MixPanelEvent.proceed_payment, new JSONObject());
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("in.fenlarex.app.activity.PARAM1");
        String mode = intent.getStringExtra("in.fenlarex.app.activity.MODE");
        Intent next = new Intent(this, SummaryActivity.class);
        next.putExtra("in.fenlarex.app.activity.PARAM1", bundle);
        next.putExtra("in.fenlarex.app.activity.MODE",mode);

        RadioGroup mRadioGroup = (RadioGroup) findViewById(R.id.paymentOptions);
        int selectedId = mRadioGroup.getCheckedRadioButtonId();
        RadioButton selectedRadioButton = (RadioButton) findViewById(selectedId);
        // Stores the button's visible label, while the id below uses the same key onCreate reads,
        // so an intent carrying it back preselects that button.
        next.putExtra("paymentOption",selectedRadioButton.getText());
        next.putExtra("paymentOptionId",selectedId);
        // An order number not yet verified by SMS is verified first, then the summary opens.
        VerificationConfirmationActivity.verifyFirst(this, next, ((Address) bundle.getSerializable("address")).getPhone());

        // The activity stays alive until this method returns, so startActivity after finish still
        // runs, and back from the next screen skips this one.
        finish();
        startActivity(next);
    }



    /**
     * Greys the button and clears its listener, so taps do nothing while a coupon request is
     * pending; enablePlaceOrderButton restores both.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public void disablePlaceOrderButton(){
        final int sdk = Build.VERSION.SDK_INT;
        View border = placeOrder.findViewById(R.id.placeOrderBorder);
        if(sdk<Build.VERSION_CODES.JELLY_BEAN){
            placeOrder.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_vlightgrey));
            border.setBackgroundDrawable(getResources().getDrawable(R.color.greenFade));
        }else if(sdk>=Build.VERSION_CODES.LOLLIPOP){
            placeOrder.setBackground(getResources().getDrawable(R.drawable.selector_vlightgrey,getTheme()));
            border.setBackground(getResources().getDrawable(R.color.greenFade,getTheme()));
        }else{
            placeOrder.setBackground(getResources().getDrawable(R.drawable.selector_vlightgrey));
            border.setBackground(getResources().getDrawable(R.color.greenFade));
        }
        TextView placeOrderText=(TextView) placeOrder.findViewById(R.id.placeOrder);
        placeOrderText.setTextColor(getResources().getColor(R.color.greenFade));
        placeOrder.setOnClickListener(null);

    }
    public void attachEvents(){
        enablePlaceOrderButton();

        applyCouponButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first check rejects an empty field, the second a field of only spaces; the
                // text is passed on untrimmed.
                if(couponText.getText().length()<1)
                    return;
                if(couponText.getText().toString().trim().length()<1)
                    return;
                disablePlaceOrderButton();
                applyCoupon(couponText.getText().toString());

            }
        });

    }

    public void applyCoupon(final String coupon){
        // Hides the soft keyboard before the progress wheel is shown.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.findViewById(android.R.id.content).getWindowToken(), 0);
        progressBar.setVisibility(View.VISIBLE);
        // The Handler is created on the main thread, so the 250 ms delayed task runs there and
        // runOnUiThread executes its body at once. The code is stored in CartHelper before the
        // request, and the failure receiver clears it again.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
            @Override
            public void run(){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CartHelper cartHelper = CartHelper.getInstance(PaymentActivity.this);
                        cartHelper.setCouponCode(coupon);
                        CartApiHandler.applyCoupon(PaymentActivity.this, coupon);
                    }
                });
            }
        }, 250L);

    }
    @Override
    protected void onResume() {
        super.onResume();
        initialize();
    }

    public void showNonCancelableProgressBar(){
        nonCancelableProgress.show();
    }
    public void hideNonCancelableProgressBar(){
        nonCancelableProgress.dismiss();
    }

    /**
     * Builds an indeterminate dialog that neither back nor an outside touch can dismiss. Paytm is
     * always made visible; cash on delivery, PayU and Tranzerv only when their Config flag is on.
     */
    private void initialize(){
        nonCancelableProgress = new MaterialDialog.Builder(this)
                .title("Downloading the products")
                .content("Please wait...")
                .progress(true, 0)
                .build();
        nonCancelableProgress.setCanceledOnTouchOutside(false);
        nonCancelableProgress.setCancelable(false);
        if(Config.isCODActive(this))
            findViewById(R.id.codRadioButton).setVisibility(View.VISIBLE);
        findViewById(R.id.paytmRadioButton).setVisibility(View.VISIBLE);
        if(Config.isPayuActive(this))
            findViewById(R.id.payuPayment).setVisibility(View.VISIBLE);
        if(Config.isTranservActive(this))
            findViewById(R.id.transervRadioButton).setVisibility(View.VISIBLE);

        // Handles the "fenlarex_coupon_not_placed" broadcast. The failure reason extra is expected
        // to be present, because it is compared without a null check.
        couponFailureReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progressBar.setVisibility(View.INVISIBLE);
                // The refused code is not sent with the order, and the order can be placed again.
                CartHelper.getInstance(getApplicationContext()).clearCouponCode();
                enablePlaceOrderButton();
                String couponFailureMessage = intent.getStringExtra(couponFailMessageIntent);
                // "products_has_changed_before_coupon" is handed to ProductHelper; any other
                // reason gets the red snackbar.
                if(intent.getStringExtra(couponFailReasonIntent).equals("products_has_changed_before_coupon")){
                    ProductHelper.getInstance(getApplicationContext()).handleProductsChangedBeforeApplyingCoupon(PaymentActivity.this,couponFailureMessage);
                }else{
                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), couponFailureMessage, Snackbar.LENGTH_LONG);
                    View view = snackbar.getView();
                    view.setBackgroundColor(Color.RED);
                    TextView tv = (TextView) view.findViewById(R.id.snackbar_text);
                    tv.setTextColor(Color.WHITE);
                    snackbar.show();
                }
            }
        };

        ProductHelper.getInstance(getApplicationContext()).initializeProductsByCategory();
        CartHelper cartHelper = CartHelper.getInstance(getApplicationContext());
        // calculateCart runs before the getters so the figures below come from the current cart
        // contents.
        cartHelper.calculateCart();
        totalCost.setText("Rs "+String.format("%.1f",cartHelper.getTotalCost()));
        payableCost.setText("Rs "+String.format("%.1f",cartHelper.getPayableCost()));
        // Delivery charge is written only here, not in refreshScreen.
        deliveryCost.setText("Rs "+String.format("%.1f",cartHelper.getDeliveryCharge()));

        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app with
        // this action reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(couponFailureReceiver,
                new IntentFilter("fenlarex_coupon_not_placed"));
    }

}
