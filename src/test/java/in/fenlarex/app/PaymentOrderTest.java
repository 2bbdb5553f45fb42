package in.fenlarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.firebase.client.Firebase;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import in.fenlarex.app.activity.FireBaseChatActivity;
import in.fenlarex.app.activity.PaymentActivity;
import in.fenlarex.app.activity.SummaryActivity;
import in.fenlarex.app.helper.CartHelper;
import in.fenlarex.app.helper.OrderHelper;
import standin.ShmartServer;
import standin.StandIns;

/** Payment screen and coupon, the gateways (unpaid), the order and its summary, a chat payment card. */
public class PaymentOrderTest extends AppTest {

    /**
     * Static because the static open helper adds to it; cleared in setUp so one test's screens are
     * not torn down in the next.
     */
    private static final List<ActivityController<?>> SCREENS = new ArrayList<ActivityController<?>>();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        SCREENS.clear();
    }

    @Test
    public void codOrderWithCouponFromTheLauncherToTheSummary() throws Exception {
        PaymentActivity pay = toPayment("9800000101");
        // Apples 2 x 60 plus banana 40 is 160, plus delivery 40.
        assertTrue(shows(pay, "Payable | Rs 200.0"));
        ((EditText) pay.findViewById(R.id.addVoucherCodeText)).setText("FRESH10");
        pay.findViewById(R.id.processVoucherButton).performClick();
        // Apples 2 x 60 + banana 40 = 160, less 10 %, plus delivery 40.
        assertTrue(shows(pay, "Coupon applied successfully | Sub total | Rs 160.0 | Discount | Rs 16.0"));
        assertTrue(shows(pay, "Payable | Rs 184.0"));
        pay.findViewById(R.id.placeOrderContainer).performClick();

        SummaryActivity summary = (SummaryActivity) open(next(pay));
        assertTrue(shows(summary, "Please keep Rs 184.00 ready at delivery."));
        // The new order's code is expected at index 0 of the stored orders.
        String code = (String) OrderHelper.getInstance(context).getOrders().get(0);
        assertTrue(shows(summary, "Thank you! Your order " + code + " is placed."));
        JSONObject order = StandIns.backend.order(code);
        // The backend keeps the total as a two-decimal string, the app as a float.
        assertEquals("184.00", order.getString("total_cost"));
        assertEquals("FRESH10", order.getString("coupon"));
        assertEquals("cod", order.getString("paymentmethod"));
        assertEquals(184.0f, OrderHelper.getInstance(context).getOrderPayable(code), 0.001);
        // The revenue goes to the profile the app identifies the user by everywhere else.
        assertEquals("user9800000101@shop.example", MixpanelAPI.getInstance(context,
                context.getString(R.string.mixpanel_token)).getPeople().getDistinctId());
        assertTrue(CartHelper.getInstance(context).isCartEmpty());

        // The checkbox enables invoice email; an incomplete address is refused before a valid one
        // is sent and saved on the customer record.
        summary.findViewById(R.id.checkbox1).performClick();
        ((EditText) summary.findViewById(R.id.edittext1)).setText("asha@");
        summary.findViewById(R.id.button1).performClick();
        assertEquals("Please enter a valid email address", dialog().getContentView().getText().toString());
        ((EditText) summary.findViewById(R.id.edittext1)).setText("asha@example.com");
        summary.findViewById(R.id.button1).performClick();
        assertTrue(shows(summary, "Your invoice will be mailed to asha@example.com"));
        assertEquals("asha@example.com", StandIns.backend.customer("9800000101").getString("email"));

        summary.findViewById(R.id.continue_shopping).performClick();
        Intent chat = next(summary);
        assertEquals(FireBaseChatActivity.class.getName(), chat.getComponent().getClassName());
        // The summary returns to the chat with a completed-order flag.
        assertTrue(chat.getBooleanExtra("ORDER_COMPLETED", false));
    }

    @Test
    public void refusedCouponsKeepTheOrderPossible() throws Exception {
        PaymentActivity pay = toPayment("9800000102");
        ((EditText) pay.findViewById(R.id.addVoucherCodeText)).setText("NOSUCH");
        pay.findViewById(R.id.processVoucherButton).performClick();
        assertTrue(shows(pay, "Coupon is invalid."));
        // A refused code leaves no coupon on the cart, and ordering stays available.
        assertNull(CartHelper.getInstance(context).getCouponCode());
        assertTrue(pay.findViewById(R.id.placeOrderContainer).hasOnClickListeners());

        // A backend price that differs from the cart's makes the coupon check report changed
        // prices; the finally block puts 60 back.
        StandIns.backend.setPrice("FRU001", 65);
        try {
            ((EditText) pay.findViewById(R.id.addVoucherCodeText)).setText("FRESH10");
            pay.findViewById(R.id.processVoucherButton).performClick();
            assertTrue(AppRun.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // dialog() advances the clock 100 ms on each call, so this poll also moves
                    // time forward.
                    return dialog() != null && dialog().isShowing();
                }
            }));
            assertEquals("Some of the products cost might have been changed.", dialog().getTitleView().getText().toString());
        } finally {
            StandIns.backend.setPrice("FRU001", 60);
        }
    }

    @Test
    public void firstOrderWithTheServerDownGoesBackToPaymentThenThrough() throws Exception {
        PaymentActivity pay = toPayment("9800000105");
        // The cart has no backend id yet, so this first placement starts with no backend cart.
        assertEquals(-1, CartHelper.getInstance(context).getCartId());
        StandIns.backend.setDown(true);
        try {
            // With the server down the summary sends the user back to payment; the returned screen
            // is the one used for the retry.
            pay = failedBack(placeOrder(pay, R.id.codRadioButton), R.id.codRadioButton,
                    "Sorry, we are not able to reach the server.");
        } finally {
            StandIns.backend.setDown(false);
        }
        assertTrue(shows(placeOrder(pay, R.id.codRadioButton), "is placed."));
        // Only the successful retry stored an order.
        assertEquals(1, OrderHelper.getInstance(context).getOrders().size());
    }

    @Test
    public void gatewaysAnswerUnpaidAndBackOnPaymentThenTranservPaidPlacesTheOrder() throws Exception {
        // With cash on delivery disabled, its option is hidden and Paytm is checked by default.
        StandIns.backend.setConfig("config_COD", false);
        try {
            PaymentActivity pay = toPayment("9800000103");
            assertEquals(View.GONE, pay.findViewById(R.id.codRadioButton).getVisibility());
            assertEquals(R.id.paytmRadioButton, checked(pay));
            pay = failedBack(placeOrder(pay, R.id.paytmRadioButton), R.id.paytmRadioButton, "Transaction failed");

            // PayU runs as a started activity; its result is handed back to the summary, which
            // then returns to payment.
            SummaryActivity summary = placeOrder(pay, R.id.payuPayment);
            Intent payu = next(summary);
            Activity gateway = open(payu);
            shadowOf(summary).receiveResult(payu, shadowOf(gateway).getResultCode(), shadowOf(gateway).getResultIntent());
            pay = failedBack(summary, R.id.payuPayment, "Transaction failed");

            // The Transerv page is played while Shmart answers unpaid, so the attempt fails.
            pay = failedBack(checkout(placeOrder(pay, R.id.transervRadioButton)), R.id.transervRadioButton, "Transaction failed");
            StandIns.shmart.stop();
            try {
                pay = failedBack(placeOrder(pay, R.id.transervRadioButton), R.id.transervRadioButton, "Network not available");
            } finally {
                StandIns.shmart = ShmartServer.start(StandIns.SHMART_PORT);
            }

            // Shmart now answers paid, so the order is placed.
            StandIns.shmart.setPaid(true);
            summary = placeOrder(pay, R.id.transervRadioButton);
            checkout(summary);
            assertTrue(shows(summary, "is placed."));
            String code = (String) OrderHelper.getInstance(context).getOrders().get(0);
            JSONObject order = StandIns.backend.order(code);
            JSONObject paid = StandIns.shmart.order(order.getString("transaction_orderid"));
            assertEquals("transerv", order.getString("paymentmethod"));
            // The backend order links to the Shmart transaction, which must be paid for exactly
            // the order's total.
            assertEquals("paid " + order.getString("total_cost"), paid.getString("status") + " " + paid.getString("total_amount"));
            assertTrue(CartHelper.getInstance(context).isCartEmpty());
        } finally {
            StandIns.shmart.setPaid(false);
            StandIns.backend.setConfig("config_COD", true);
        }
    }

    @Test
    public void chatPaymentCardUnpaidIsStoredAsFailure() throws Exception {
        AppRun.signUp("9800000104");
        Activity splash = AppRun.launch();
        AppRun.advance(4000);
        Activity chat = open(next(splash));
        // The chat store is keyed by the user's mobile number; one card has no status and one is
        // already successful.
        Firebase store = new Firebase(chat.getString(R.string.chat_store_url)).child("9800000104");
        store.push().setValue(card("TXN-1", null));
        store.push().setValue(card("TXN-2", "success"));
        final ListView list = (ListView) chat.findViewById(R.id.chatList);
        // Waits until both pushed cards reach the list adapter.
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        }));
        View paid = list.getAdapter().getView(1, null, list);
        assertEquals(View.GONE, paid.findViewById(R.id.paynow).getVisibility());
        assertEquals(View.VISIBLE, paid.findViewById(R.id.success).getVisibility());

        // Paying the unpaid card while the gateway answers unpaid records failure under its
        // transaction id in the PAYMENTS preferences.
        list.getAdapter().getView(0, null, list).findViewById(R.id.paynow).performClick();
        AppRun.advance(100);
        assertEquals("failure", chat.getSharedPreferences("PAYMENTS", Context.MODE_PRIVATE).getString("TXN-1", null));
        // A freshly built row for the card now shows failure and hides pay now.
        View failed = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, failed.findViewById(R.id.failure).getVisibility());
        assertEquals(View.GONE, failed.findViewById(R.id.paynow).getVisibility());
    }

    /**
     * A payment card as stored in the chat store; status may be null for a card not yet paid.
     */
    private static Map<String, Object> card(String transaction, String status) {
        Map<String, Object> card = new HashMap<String, Object>();
        card.put("sender", "O");
        card.put("type", "pay");
        card.put("timestamp", System.currentTimeMillis());
        card.put("transaction_id", transaction);
        card.put("amount", 250);
        card.put("payment_source", "paytm");
        card.put("status", status);
        return card;
    }

    /** A signed-up user in Powai with two apples and a banana: launcher, chat, cart, new address, payment. */
    private PaymentActivity toPayment(String mobile) {
        AppRun.signUp(mobile);
        AppRun.shopIn("Powai", "Mumbai");
        // Added before launch so the chat and cart screens start with these products.
        CartHelper.getInstance(context).addProductToCart("1", 2);
        CartHelper.getInstance(context).addProductToCart("2", 1);
        Activity splash = AppRun.launch();
        AppRun.advance(4000);
        Activity chat = open(next(splash));
        chat.findViewById(R.id.cartView).performClick();
        Activity cart = open(next(chat));
        cart.findViewById(R.id.cartView).performClick();
        Activity address = open(next(cart));
        ((EditText) address.findViewById(R.id.nameEdit)).setText("Asha");
        ((EditText) address.findViewById(R.id.houseEdit)).setText("12 Lake Road");
        address.findViewById(R.id.deliverButton).performClick();
        return (PaymentActivity) open(next(address));
    }

    private SummaryActivity placeOrder(PaymentActivity pay, int option) {
        ((RadioGroup) pay.findViewById(R.id.paymentOptions)).check(option);
        pay.findViewById(R.id.placeOrderContainer).performClick();
        return (SummaryActivity) open(next(pay));
    }

    /** Plays the Transerv checkout page in the gateway's web view, as the browser engine would. */
    private static Activity checkout(Activity summary) throws Exception {
        // The web view is the first child of the gateway screen's content view.
        Activity page = open(next(summary));
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // The test loads the page itself; getResponseCode sends the request and follows redirects,
        // so getURL gives the final address.
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        connection.getResponseCode();
        // Reporting the final URL as finished lets the gateway screen act on where the page ended.
        shadowOf(web).getWebViewClient().onPageFinished(web, connection.getURL().toString());
        AppRun.advance(100);
        return summary;
    }

    /** The summary sends the user back to payment with the failure shown and the option kept. */
    private PaymentActivity failedBack(Activity summary, int option, String message) {
        PaymentActivity pay = (PaymentActivity) open(next(summary));
        assertTrue(shows(pay, message));
        assertEquals(option, checked(pay));
        // A failed attempt must not store an order.
        assertTrue(OrderHelper.getInstance(context).getOrders().isEmpty());
        return pay;
    }

    private static MaterialDialog dialog() {
        AppRun.advance(100);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static int checked(Activity pay) {
        return ((RadioGroup) pay.findViewById(R.id.paymentOptions)).getCheckedRadioButtonId();
    }

    /**
     * Polls because a screen may start its next activity only after background work; fails the
     * test if none starts.
     */
    private static Intent next(final Activity from) {
        final Intent[] next = new Intent[1];
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(from).getNextStartedActivity();
                return next[0] != null;
            }
        }));
        return next[0];
    }

    /** Opens the screen the intent names; screens that finished are destroyed, as the system does. */
    private static Activity open(Intent intent) {
        // Screens that finished but were never destroyed are paused, stopped and destroyed before
        // the next screen is built.
        for (ActivityController<?> screen : SCREENS) {
            if (screen.get().isFinishing() && !screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        try {
            ActivityController<?> next = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup();
            // Recorded so a later open can destroy it once it finishes.
            SCREENS.add(next);
            AppRun.advance(100);
            return next.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Each poll advances the clock 100 ms; returns the waitFor result, so callers assert on it.
     */
    private static boolean shows(final Activity screen, final String text) {
        return AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AppRun.advance(100);
                return AppRun.describe(screen).contains(text);
            }
        });
    }
}
