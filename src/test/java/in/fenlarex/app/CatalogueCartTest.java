/*
 * Drives the catalogue and cart screens end to end under Robolectric. Each test signs a user up,
 * sets a locality so products load from the backend, then taps real views and reads only the texts
 * that are shown. The backend can be set down, or have a product's price or pack size changed, so
 * failed fetches, retry dialogs and derived cart figures can be checked. Helpers find list rows by
 * their shown name, press stepper buttons and search the latest dialog for a shown text. After
 * each tap they advance the main looper a little, so that posted work and list layout catch up.
 */
package in.fenlarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import in.fenlarex.app.activity.AddressActivity;
import in.fenlarex.app.activity.CheckoutActivity;
import in.fenlarex.app.activity.FireBaseChatActivity;
import in.fenlarex.app.activity.MainActivity;
import in.fenlarex.app.activity.ProductListActivity;
import in.fenlarex.app.helper.CartHelper;
import in.fenlarex.app.helper.LocationHelper;
import in.fenlarex.app.helper.ProductHelper;
import in.fenlarex.app.services.ProductApiHandler;
import in.fenlarex.app.utilities.VerifyUser;
import standin.StandIns;

/** The catalogue (chat panel and tabs), search, options, the smart basket and the cart. */
public class CatalogueCartTest extends AppTest {

    /**
     * The catalogue opened last by open. It is kept so that the next open can tear it down first,
     * and it is static so the static helper can reach it.
     */
    private static ActivityController<ProductListActivity> catalogue;

    /** A new process also has a new LocalBroadcastManager, without the receivers of the last. */
    @Before
    public void fresh() throws Exception {
        // Cleared so that open never destroys a controller left over from an earlier test.
        catalogue = null;
        // AppRun.freshProcess clears only the app's own classes, so the support library's
        // singleton is cleared here by reflection. The next getInstance then builds a new manager,
        // and receivers of activities from earlier tests no longer hear this test's broadcasts.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    @Test
    public void chatCatalogueFillsTheCart() {
        // Sign-up and locality are set before launch, so the splash finds a user with loaded
        // products; the intent it starts is then built as the chat activity.
        AppRun.signUp("9811100071");
        AppRun.shopIn("Powai", "Mumbai");
        Activity splash = AppRun.launch();
        AppRun.advance(5000);
        Activity chat = Robolectric.buildActivity(FireBaseChatActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        // The smart basket list's first row is checked by its name text.
        chat.findViewById(R.id.smartButton).performClick();
        AppRun.advance(100);
        assertEquals("Milk", text(((ListView) chat.findViewById(R.id.smart_list)).getChildAt(0), R.id.name));
        chat.findViewById(R.id.shopButton).performClick();
        AppRun.advance(100);
        // The shop button opens the catalogue panel, and cat1 picks its first category.
        chat.findViewById(R.id.cat1).performClick();
        AppRun.advance(100);
        assertEquals("Bakery", text(chat, R.id.cats5));
        ListView list = (ListView) chat.findViewById(R.id.product_list);
        // Two "+" presses and one "-" take the count 0, 1, 2, 1. The row is looked up again after
        // each press, because the list may rebind its child views.
        step(row(list, "Apple"), 2);
        step(row(list, "Apple"), 2);
        step(row(list, "Apple"), 0);
        assertEquals("1", text(row(list, "Apple"), R.id.productCount));
        // Meat: its rows take the rows of the fruit list, Mango's options row among them.
        chat.findViewById(R.id.cats3).performClick();
        AppRun.advance(100);
        step(row(list, "Chicken Curry Cut"), 2);
        ((Spinner) row(list, "Chicken Curry Cut").findViewById(R.id.optionsSpinner)).setSelection(1);
        AppRun.advance(100);
        assertEquals("Skinless", text(row(list, "Chicken Curry Cut"), R.id.productOptionText));
        // One Apple (Rs 60.0) and one Chicken Curry Cut (Rs 180.0) give 2 items costing 60 + 180 =
        // Rs 240.0.
        assertEquals("2", text(chat, R.id.noOfCartItems));
        assertEquals("Rs 240.0", text(chat, R.id.totalCost));

        // The cart is built from the intent the chat started, so it receives the same extras the
        // app sends.
        chat.findViewById(R.id.checkout_cart).performClick();
        Activity cart = Robolectric.buildActivity(CheckoutActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        ListView rows = (ListView) cart.findViewById(R.id.product_list);
        // In the cart, the count column of one Apple shows a weight, not the unit count seen in
        // the catalogue.
        assertEquals("500 gm", text(row(rows, "Apple"), R.id.productCount));
        assertEquals("Skinless", text(row(rows, "Chicken Curry Cut"), R.id.option));
        // 240 total plus 20 delivery gives 260 payable; after Apple goes, 180 plus 40 gives 220,
        // so the delivery charge changes with the total.
        assertEquals("Rs 240.0 Rs 20.0 Rs 260.0", totals(cart));
        assertEquals("Free delivery on orders above Rs.499 only", text(cart, R.id.deliveryChargeWarning));

        // The last unit of a line goes only after asking.
        step(row(rows, "Apple"), 0);
        // A "-" on a count of 1 shows a confirmation dialog instead of removing the line at once;
        // Ok confirms it.
        assertNotNull(inDialog("Are you sure, you want delete the item from the cart?"));
        inDialog("Ok").performClick();
        AppRun.advance(100);
        // A null row means that no laid-out row shows that name any more.
        assertNull(row(rows, "Apple"));
        assertEquals("Skinless", text(row(rows, "Chicken Curry Cut"), R.id.option));
        assertEquals("Rs 180.0 Rs 40.0 Rs 220.0", totals(cart));

        // From the cart, cartView leads on to the address screen.
        cart.findViewById(R.id.cartView).performClick();
        assertEquals(AddressActivity.class.getName(), next(cart));
    }

    @Test
    public void catalogueTabsAndSearch() {
        AppRun.signUp("9811100072");
        new VerifyUser(app()).setVerifiedNumber("9811100072");
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No locality is set yet, so opening the browse catalogue gives the location dialog.
        open(home, R.id.browseViewRL);
        assertNotNull(inDialog("We are not able to detect the location."));

        // The fetch fails: each retry that fails again asks once more.
        StandIns.backend.setDown(true);
        AppRun.shopIn("Powai", "Mumbai");
        Activity products = open(home, R.id.browseViewRL);
        assertNotNull(inDialog("There was network error connection problem. Please retry"));
        // The shown-dialog count is taken before retrying. Each failed retry adds one dialog, so
        // two retries add exactly 2.
        int dialogs = ShadowDialog.getShownDialogs().size();
        retry();
        retry();
        assertEquals(dialogs + 2, ShadowDialog.getShownDialogs().size());
        StandIns.backend.setDown(false);
        // The backend is up again, so this retry loads, and the first tab reads Fruits.
        retry();
        assertEquals("Fruits", text(products, R.id.tabText));
        // One "+" on Apple makes 1 item at Rs 60.0.
        step(row((ListView) products.findViewById(R.id.categoryPager).findViewById(R.id.product_list), "Apple"), 2);
        assertEquals("1", text(products, R.id.noOfCartItems));
        assertEquals("Rs 60.0", text(products, R.id.totalCost));

        // A misspelt search finds the product; clearing it returns to the tabs.
        products.findViewById(R.id.product_search).performClick();
        // The search view's text field: the misspelt "Tomatto" still lists Tomato among the
        // results.
        TextView query = (TextView) products.findViewById(R.id.search_src_text);
        query.setText("Tomatto");
        AppRun.advance(100);
        assertTrue(row(searchResults(products), "Tomato").isShown());
        // An empty query hides the results and shows the category list again.
        query.setText("");
        AppRun.advance(100);
        assertTrue(products.findViewById(R.id.categoryList).isShown());
        products.findViewById(R.id.cartView).performClick();
        assertEquals(CheckoutActivity.class.getName(), next(products));

        // The "search" tile lists every product until a query is typed.
        assertTrue(row(searchResults(open(home, R.id.searchViewRL)), "Apple").isShown());

        // Browse after search, its failed fetch retried, shows the tabs.
        StandIns.backend.setDown(true);
        // A new failed fetch followed by a successful retry must still bring back the tabs, even
        // though search was the last tile opened.
        AppRun.shopIn("Powai", "Mumbai");
        products = open(home, R.id.browseViewRL);
        StandIns.backend.setDown(false);
        retry();
        assertEquals("Fruits", text(products, R.id.tabText));

        // A locality whose fetch gives no products ends in the not-found dialog rather than the
        // tabs.
        AppRun.shopIn("Koramangala", "Bengaluru");
        open(home, R.id.browseViewRL);
        assertNotNull(inDialog("We are not able to find the products in your locality."));
    }

    @Test
    public void panelLocalityAndCartChecks() {
        AppRun.signUp("9811100073");
        // Built without extras and with no locality set, because this test has not yet called
        // shopIn.
        ActivityController<FireBaseChatActivity> chat = Robolectric.buildActivity(FireBaseChatActivity.class).setup();
        // With no locality the smart basket offers shop-now, which opens the catalogue panel.
        chat.get().findViewById(R.id.smartButton).performClick();
        AppRun.advance(100);
        assertTrue(chat.get().findViewById(R.id.shop).isShown());
        chat.get().findViewById(R.id.shop).performClick();
        AppRun.advance(100);
        // The panel offers "Set Locality" until a locality exists, whichever button opened it.
        assertEquals("Set Locality", text(chat.get(), R.id.changeLocalityButton));
        chat.get().findViewById(R.id.shopButton).performClick();
        AppRun.advance(100);
        assertEquals("Set Locality", text(chat.get(), R.id.changeLocalityButton));
        // The locality is picked on its screen; back in the panel its products load.
        chat.pause();
        LocationHelper.getInstance(app()).setLocality("Mumbai", "", "Powai", "");
        chat.resume();
        waitLoaded();
        assertEquals("Organic", text(chat.get(), R.id.cat6));
        assertTrue(chat.get().findViewById(R.id.search).isShown());

        // A cart from before, in a new process whose product fetch fails and is retried.
        chat.pause().stop();
        // Product "2" shows up as Banana in the cart below. The test expects this cart line to
        // outlive freshProcess, which resets only the singletons.
        CartHelper.getInstance(app()).addProductToCart("2", 1);
        StandIns.backend.setDown(true);
        AppRun.shopIn("Powai", "Mumbai");
        AppRun.freshProcess();
        ActivityController<CheckoutActivity> left = Robolectric.buildActivity(CheckoutActivity.class).setup();
        // The fetch is started directly with a null callback. The new cart hears its failure, and
        // that cart's dialog is the only one shown.
        ProductApiHandler.getProductsByLocality(app(), null);
        waitLoaded();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertNotNull(inDialog("There was network error"));
        StandIns.backend.setDown(false);
        retry();
        ListView rows = (ListView) left.get().findViewById(R.id.product_list);
        // The adapter's last item is the totals foot (see totals), so the count minus one is the
        // number of product lines: 1.
        assertEquals(1, rows.getAdapter().getCount() - 1);
        assertEquals("Banana", text(rows.getChildAt(0), R.id.name));

        // A cart that was left hears no later fetch; one opened after a failed fetch counts no
        // product, offers the retry and cannot go on until it succeeds.
        left.pause().stop().destroy();
        StandIns.backend.setDown(true);
        ProductApiHandler.getProductsByLocality(app(), null);
        waitLoaded();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertNull(ProductHelper.getInstance(app()).getProductById("2"));
        // A cart opened after the failed fetch shows its own retry dialog (count 2) and hides
        // cartView until the retry succeeds.
        Activity cart = Robolectric.buildActivity(CheckoutActivity.class).setup().get();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertNotNull(inDialog("There was network error"));
        assertFalse(cart.findViewById(R.id.cartView).isShown());
        StandIns.backend.setDown(false);
        retry();
        assertTrue(cart.findViewById(R.id.cartView).isShown());

        // A cart whose products cost nothing cannot go on.
        StandIns.backend.setPrice("FRU002", 0);
        AppRun.shopIn("Powai", "Mumbai");
        StandIns.backend.setPrice("FRU002", 40);
        cart = Robolectric.buildActivity(CheckoutActivity.class).setup().get();
        cart.findViewById(R.id.cartView).performClick();
        assertNotNull(inDialog("Cart is empty. Please add some products before proceeding."));

        // A half-kilo pack shows its fraction.
        StandIns.backend.setPackSize("VEG002", 0.5);
        AppRun.shopIn("Powai", "Mumbai");
        StandIns.backend.setPackSize("VEG002", 1);
        CartHelper.getInstance(app()).addProductToCart("5", 1);
        cart = Robolectric.buildActivity(CheckoutActivity.class).setup().get();
        assertEquals("0.5 kg", text(row((ListView) cart.findViewById(R.id.product_list), "Onion"), R.id.sku));

        // An empty cart shows its panel, whose button leads back to the products.
        CartHelper.getInstance(app()).clear();
        cart = Robolectric.buildActivity(CheckoutActivity.class).setup().get();
        assertTrue(cart.findViewById(R.id.emptyCart).isShown());
        cart.findViewById(R.id.addButton).performClick();
        assertEquals(FireBaseChatActivity.class.getName(), next(cart));

        // The drawer's cart emptied here, then filled again elsewhere: back on it, it can go on.
        CartHelper.getInstance(app()).addProductToCart("5", 1);
        // The navdrawer extra opens the cart as the drawer does. Removing the last Onion empties
        // it; after a line is added while paused, the resume shows cartView again.
        ActivityController<CheckoutActivity> drawer = Robolectric.buildActivity(CheckoutActivity.class,
                new Intent(app(), CheckoutActivity.class).putExtra("navdrawer", true)).setup();
        step(row((ListView) drawer.get().findViewById(R.id.product_list), "Onion"), 0);
        inDialog("Ok").performClick();
        assertTrue(drawer.get().findViewById(R.id.emptyCart).isShown());
        drawer.pause();
        CartHelper.getInstance(app()).addProductToCart("5", 1);
        drawer.resume();
        assertTrue(drawer.get().findViewById(R.id.cartView).isShown());
        assertFalse(drawer.get().findViewById(R.id.emptyCart).isShown());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void cartOnADeviceThatWritesADecimalComma() {
        AppRun.signUp("9811100074");
        AppRun.shopIn("Bandra West", "Mumbai");
        CartHelper.getInstance(app()).addProductToCart("2", 1);
        Activity cart = Robolectric.buildActivity(CheckoutActivity.class).setup().get();
        // The German locale writes decimals with a comma: 40 plus 30 delivery gives 70.
        assertEquals("Rs 40,0 Rs 30,0 Rs 70,0", totals(cart));
    }

    private static String next(Activity activity) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees the
        // next started activity only once.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Back from the catalogue shown, a tap on a home tile opens the catalogue it starts. */
    private static Activity open(Activity home, int tile) {
        // Only one catalogue is kept live: the previous one is paused, stopped and destroyed
        // before the tap starts a new one.
        if (catalogue != null) {
            catalogue.pause().stop().destroy();
        }
        home.findViewById(tile).performClick();
        catalogue = Robolectric.buildActivity(ProductListActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        // Lets the work posted during setup, such as the fetch result or a dialog, run before the
        // caller checks the screen.
        AppRun.advance(200);
        return catalogue.get();
    }

    private static ListView searchResults(Activity catalogue) {
        // The search panel has its own product_list, so the lookup starts at the panel to avoid
        // finding the tabs' list with the same id.
        return (ListView) catalogue.findViewById(R.id.search_products_list).findViewById(R.id.product_list);
    }

    private static void retry() {
        // Presses Retry in the latest dialog, then waits for the fetch to answer.
        inDialog("Retry").performClick();
        waitLoaded();
    }

    private static void waitLoaded() {
        // The result of waitFor is not checked: after 10 s without a load, the helper returns
        // anyway and the caller's assertions decide.
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ProductHelper.getInstance(app()).isProductsLoaded();
            }
        });
        AppRun.advance(200);
    }

    /** Total, delivery charge and payable, as the list's foot shows them. */
    private static String totals(Activity cart) {
        ListView list = (ListView) cart.findViewById(R.id.product_list);
        // text reads only shown views. Selecting the last item lays out the foot, and selecting 0
        // afterwards brings the top rows back for later row lookups.
        list.setSelection(list.getCount() - 1);
        AppRun.advance(100);
        String totals = text(list, R.id.totalCost) + " " + text(list, R.id.deliveryCost) + " " + text(list, R.id.payableCost);
        list.setSelection(0);
        AppRun.advance(100);
        return totals;
    }

    /** Presses the row's "-" (0) or "+" (2). */
    private static void step(View row, int button) {
        ((ViewGroup) row.findViewById(R.id.productStepper)).getChildAt(button).performClick();
        // Lets the click's posted updates, such as totals and counts, apply before the caller
        // reads them.
        AppRun.advance(100);
    }

    private static View row(ListView list, String name) {
        // Only the laid-out children are scanned, so a row that is scrolled off screen gives null,
        // as if it were absent.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.name))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The text as shown, or null when it is not shown. */
    private static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // isShown needs the view and all of its ancestors to be visible and attached to a window,
        // so hidden panels read as null.
        return view != null && view.isShown() ? view.getText().toString() : null;
    }

    private static View inDialog(String text) {
        // Only the most recently shown dialog is searched, so an older dialog's texts are never
        // matched.
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /** The first shown text that begins so, in any case. */
    private static View find(View view, String text) {
        // regionMatches with ignoreCase compares only the first text.length() characters. "Ok"
        // thus matches "OK", and a leading phrase matches the full network-error message. The
        // search is depth-first, with a view checked before its children.
        if (view instanceof TextView && view.isShown()
                && ((TextView) view).getText().toString().regionMatches(true, 0, text, 0, text.length())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
