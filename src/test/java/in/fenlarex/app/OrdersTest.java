/*
 * Robolectric tests for My Orders, an order's detail and reorder, where orders exist only on the
 * backend: placeOrder creates them through the cart and order HTTP endpoints, and the app must
 * fetch and store them. Each test signs up a user, often sets a shopping locality, places orders,
 * then builds ReorderActivity, ReorderHistoryActivity or the chat and polls AppRun.describe output
 * until expected text appears. StandIns.backend is shared state that some steps change: one test
 * withdraws a product, and the third turns the backend down and back up.
 */
package in.fenlarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import in.fenlarex.app.activity.CheckoutActivity;
import in.fenlarex.app.activity.FireBaseChatActivity;
import in.fenlarex.app.activity.LocationActivity;
import in.fenlarex.app.activity.ReorderActivity;
import in.fenlarex.app.activity.ReorderHistoryActivity;
import in.fenlarex.app.helper.LocationHelper;
import in.fenlarex.app.helper.ProductHelper;
import in.fenlarex.app.utilities.VerifyUser;
import standin.StandIns;

/**
 * My Orders, an order's detail and reorder, for a customer whose orders are on the backend only
 * (placed there through its cart and order endpoints): the app fetches and stores them.
 */
public class OrdersTest extends AppTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void pastOrderShowsInMyOrdersAndReordersTodaysProductsIntoTheCart() throws Exception {
        AppRun.signUp("9811100011");
        AppRun.shopIn("Powai", "Mumbai");
        // Places the order with Milk; after the product withdrawal just below, reorder is expected
        // to report Milk as unavailable.
        String code = placeOrder(true);
        StandIns.backend.withdrawProduct("DAI001");

        Activity splash = AppRun.launch();
        AppRun.advance(4000);
        // Waits for the locality's products so the chat opens with them loaded.
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ProductHelper.getInstance(context).isProductsLoaded();
            }
        }));
        Activity chat = next(splash);
        assertTrue(chat instanceof FireBaseChatActivity);
        ListView drawer = (ListView) chat.findViewById(R.id.drawerList);
        // My Orders is expected as the drawer's first row.
        TextView myOrders = (TextView) drawer.getChildAt(0);
        assertEquals("My Orders", myOrders.getText().toString());
        drawer.performItemClick(myOrders, 0, 0);
        Activity orders = next(chat);
        assertTrue(AppRun.waitFor(shown(orders, "Order No: " + code)));
        String list = AppRun.describe(orders);
        // 2 Apple at Rs 60 is 120 and 3 Milk at Rs 28 is 84, so 204 plus delivery 20 gives the Rs
        // 224.0 total.
        assertTrue(list, list.contains("Order No: " + code + " | Date: ") && list.contains("| 2 Items | Rs. 224.0 |"));

        ListView rows = (ListView) orders.findViewById(R.id.historyList);
        rows.getChildAt(0).performClick();
        Activity detail = next(orders);
        String lines = AppRun.describe(detail);
        // Quantity is shown as the product unit times the count: 2 x 500 gm is 1.0 Kg and 3 x 500
        // ml is 1.5 L.
        assertTrue(lines, lines.contains("Apple | 500.0 gm | Rs 60.0 | 1.0 Kg | Rs 120.0")
                && lines.contains("Milk | 500.0 ml | Rs 28.0 | 1.5 L | Rs 84.0"));
        assertTrue(lines, lines.contains("Sub total | Rs 204.0 | Discount | Rs 0.0 | Delivery charges | Rs 20.0 | Payable | Rs 224.0"));

        detail.findViewById(R.id.reorderButton).performClick();
        MaterialDialog unavailable = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("These items are not available now", unavailable.getTitleView().getText().toString());
        assertEquals("Milk", unavailable.getListView().getAdapter().getItem(0));
        // Accepting the dialog goes on to checkout with only the items still sold.
        unavailable.getActionButton(DialogAction.POSITIVE).performClick();
        String cart = AppRun.describe(next(detail));
        assertTrue(cart, cart.startsWith("CheckoutActivity") && cart.contains("1.0 Kg | Rs 120.0 | Apple") && !cart.contains("Milk"));
    }

    @Test
    public void chatOrdersPanelOpensAnOrderWhoseReorderFillsTheChatCart() throws Exception {
        AppRun.signUp("9811100012");
        AppRun.shopIn("Powai", "Mumbai");
        String code = placeOrder(false);
        // Built directly, without the splash, using the locality already stored by shopIn.
        Activity chat = Robolectric.buildActivity(FireBaseChatActivity.class).setup().get();

        chat.findViewById(R.id.ordersButton).performClick();
        assertTrue(AppRun.waitFor(shown(chat, "Order No: " + code)));
        ((ListView) chat.findViewById(R.id.historyList)).getChildAt(0).performClick();
        assertTrue(AppRun.waitFor(shown(chat, "Apple")));
        chat.findViewById(R.id.placeOrder).performClick();
        assertEquals("Products added successfuly to cart.", ShadowToast.getTextOfLatestToast());
        // The order held one line, Apple with number 2.
        assertEquals("2", ((TextView) chat.findViewById(R.id.noOfCartItems)).getText().toString());

        // The panel stored the order with its delivery charge.
        Activity detail = Robolectric.buildActivity(ReorderHistoryActivity.class,
                new Intent(chat, ReorderHistoryActivity.class).putExtra("order_no", code)).setup().get();
        String totals = AppRun.describe(detail);
        // Apple alone is 120, plus delivery 20 gives 140, read back from the order the panel
        // stored.
        assertTrue(totals, totals.contains("Sub total | Rs 120.0 | Discount | Rs 0.0 | Delivery charges | Rs 20.0 | Payable | Rs 140.0"));
    }

    @Test
    public void myOrdersWithoutOrdersAndReorderWhileProductsAreMissing() throws Exception {
        AppRun.signUp("9811100013");
        // The user has no orders yet, so the empty state with a shop button shows.
        Activity empty = Robolectric.buildActivity(ReorderActivity.class).setup().get();
        assertTrue(AppRun.waitFor(shown(empty, "You have not placed any orders yet.")));
        empty.findViewById(R.id.shopNow).performClick();
        Intent shop = shadowOf(empty).getNextStartedActivity();
        assertEquals(FireBaseChatActivity.class.getName(), shop.getComponent().getClassName());
        assertTrue(shop.getBooleanExtra("ADD_PRODUCT", false));

        // Four orders, so the list first shows three rows until VIEW ALL ORDERS expands it to
        // four.
        for (int i = 0; i < 4; i++) {
            placeOrder(false);
        }
        Activity orders = Robolectric.buildActivity(ReorderActivity.class).setup().get();
        assertTrue(AppRun.waitFor(shown(orders, "VIEW ALL ORDERS")));
        ListView rows = (ListView) orders.findViewById(R.id.historyList);
        assertEquals(3, rows.getCount());
        orders.findViewById(R.id.allOrderbutton).performClick();
        AppRun.advance(100);
        assertEquals(4, rows.getCount());
        // The reorder action is the first row's linear_order view.
        View reorder = rows.getChildAt(0).findViewById(R.id.linear_order);

        // No locality yet: nothing can be fetched, and the wait ends.
        reorder.performClick();
        MaterialDialog wait = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Getting currently available items", wait.getTitleView().getText().toString());
        // With no locality, the wait dialog is already closed once the click returns.
        assertFalse(wait.isShowing());

        // Products still loading: the wait, then the cart.
        LocationHelper.getInstance(context).setLocality("Mumbai", "", "Powai", "");
        reorder.performClick();
        final MaterialDialog loading = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The result of the wait is not asserted; the started checkout screen checked next proves
        // the outcome.
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !loading.isShowing();
            }
        });
        assertEquals(CheckoutActivity.class.getName(), shadowOf(orders).getNextStartedActivity().getComponent().getClassName());

        // The fetch fails.
        StandIns.backend.setDown(true);
        LocationHelper.getInstance(context).setLocality("Mumbai", "", "Powai", "");
        reorder.performClick();
        assertTrue(AppRun.waitFor(shown(orders, "Unable to reorder. Please check internet connection")));
        // Brought back up before the next step, which needs the backend reachable.
        StandIns.backend.setDown(false);

        // Nothing sold in the locality.
        AppRun.shopIn("Koramangala", "Bengaluru");
        reorder.performClick();
        MaterialDialog change = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Change Locality", change.getTitleView().getText().toString());
        assertEquals("No products available in your currently selected locality", change.getContentView().getText().toString());
        change.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(LocationActivity.class.getName(), shadowOf(orders).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A condition for AppRun.waitFor that re-reads the screen's described text on each poll.
     */
    private static Callable<Boolean> shown(final Activity activity, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppRun.describe(activity).contains(text);
            }
        };
    }

    /**
     * 2 Apple (Rs 60), and 3 Milk (Rs 28) if asked, in Powai, delivery Rs 20. (Only the test that
     * withdraws Milk orders it, so the tests run in any order.)
     */
    private static String placeOrder(boolean milk) throws Exception {
        // Every backend call below is made as the signed-up customer.
        String user = new VerifyUser(RuntimeEnvironment.getApplication()).getCustomerUserName();
        // Creates an empty backend cart for the user; its id keys the update and order calls.
        int cart = post("/cart/create/" + user + "/", new JSONObject()).getInt("id");
        JSONArray items = new JSONArray()
                .put(new JSONObject().put("product_id", 1).put("product_name", "Apple").put("number", 2).put("amount", 60));
        if (milk) {
            items.put(new JSONObject().put("product_id", 9).put("product_name", "Milk").put("number", 3).put("amount", 28));
        }
        // Fills the cart with the items for Powai, Mumbai.
        post("/cart/update/" + cart + "/", new JSONObject().put("city", "Mumbai").put("locality", "Powai").put("items", items));
        // Places the cart as a cash-on-delivery order with Rs 20 delivery and returns the order
        // code the screens show.
        return post("/order/create/" + cart + "/", new JSONObject().put("paymentmethod", "cod").put("delivery_charge", "20"))
                .getString("code");
    }

    private static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("https://127.0.0.1/api/v1" + path).openConnection();
        http.setDoOutput(true);
        // Authenticates with the token the app stored at sign-up.
        http.setRequestProperty("Authorization", "Token " + new VerifyUser(RuntimeEnvironment.getApplication()).getCustomerAuthToken());
        // Writing a body on a connection with output enabled sends it as a POST.
        http.getOutputStream().write(body.toString().getBytes("UTF-8"));
        // The \A delimiter makes next() return the whole response body, which is parsed as one
        // JSON object.
        return new JSONObject(new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    /**
     * Unlike the polling helpers, this reads the started intent at once and fails with a
     * NullPointerException if none was started yet.
     */
    private static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
