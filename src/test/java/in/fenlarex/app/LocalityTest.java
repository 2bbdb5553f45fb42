/*
 * Robolectric tests for how the app gets its locality: a shadowed Geocoder answers with fixed
 * places near a simulated last device location, and the locality-pick screen is reached from the
 * chat's location bar or from the address screen. setUp empties and reseeds the shadow's static
 * place list and signs up a user before each test. A test launches the splash, runs the
 * address-lookup IntentService itself through runAddressFetch, and advances the scheduler so
 * screens start. The open, pickLocality and waitForProducts helpers consume started intents and
 * poll helper singletons, so tests call them in the order the screens appear.
 */
package in.fenlarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import in.fenlarex.app.activity.AddressActivity;
import in.fenlarex.app.activity.FireBaseChatActivity;
import in.fenlarex.app.activity.LocationActivity;
import in.fenlarex.app.helper.AddressHelper;
import in.fenlarex.app.helper.CartHelper;
import in.fenlarex.app.helper.LocationHelper;
import in.fenlarex.app.helper.ProductHelper;
import in.fenlarex.app.utilities.FetchAddressIntentService;

/**
 * Locality: detected at start from the device's last location, picked on the locality screen.
 */
@Config(shadows = LocalityTest.DeviceGeocoder.class)
public class LocalityTest extends AppTest {

    /** The device's geocoder: the places it knows within about a kilometre of the point asked. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static so the shadow instance the geocoder gets can reach it; it persists across tests
         * until setUp clears it.
         */
        static final List<Address> places = new ArrayList<Address>();

        /**
         * Reports a geocoder backend as available to any code that checks before geocoding.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Returns known places in insertion order, stopping at max, that lie under 0.01 degrees
         * from the asked point in both latitude and longitude.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            List<Address> found = new ArrayList<Address>();
            for (Address place : places) {
                // Example: Powai at 19.1176, 72.9060 asked from 19.1180, 72.9065 differs by 0.0004
                // and 0.0005, so it is returned.
                if (found.size() < max && Math.abs(place.getLatitude() - latitude) < 0.01
                        && Math.abs(place.getLongitude() - longitude) < 0.01) {
                    found.add(place);
                }
            }
            return found;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The list is static, so places added by an earlier test, such as the city-only one, would
        // otherwise still match.
        DeviceGeocoder.places.clear();
        Address powai = new Address(Locale.US);
        powai.setSubLocality("Powai");
        powai.setLocality("Mumbai");
        powai.setLatitude(19.1176);
        powai.setLongitude(72.9060);
        DeviceGeocoder.places.add(powai);
        // The same number is used for the saved address contact in
        // addressScreensChangeTheLocality.
        AppRun.signUp("9800000081");
    }

    @Test
    public void detectedLocalityLoadsItsProductsAndPickingAnotherReloads() {
        // This point lies within the 0.01 degree window of the seeded Powai place.
        Activity splash = launchAt(19.1180, 72.9065);
        // The lookup must run before waitForProducts, which waits for a locality to be set as well
        // as for products.
        runAddressFetch();
        waitForProducts();
        // Moves the clock four seconds so the splash starts the screen that open(splash) then
        // builds.
        AppRun.advance(4000);

        FireBaseChatActivity chat = (FireBaseChatActivity) open(splash);
        TextView bar = (TextView) chat.findViewById(R.id.locationBar);
        assertEquals("Powai, Mumbai", bar.getText().toString());
        assertEquals(12, ProductHelper.getInstance(context).getProducts().size());

        // Counted before the reload so the later assertion can compare the Volley dispatcher
        // threads alive before and after.
        int threads = volleyThreads();
        bar.performClick();
        Intent pick = shadowOf(chat).getNextStartedActivity();
        pickLocality(open(pick), 1);
        // Hands the picker's OK result to the chat, as the system would once the picker finishes.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, null);

        assertEquals("Bandra West, Mumbai", bar.getText().toString());
        assertEquals(6, ProductHelper.getInstance(context).getProducts().size());
        // The reload goes through the app's one request queue and starts no threads of its own.
        assertEquals(threads, volleyThreads());
    }

    /**
     * Each started Volley RequestQueue runs its own CacheDispatcher and NetworkDispatcher threads,
     * so a second queue would raise this count.
     */
    private static int volleyThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof NetworkDispatcher || thread instanceof CacheDispatcher) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void detectionThatFindsOnlyACityEndsAsUndetected() {
        // Has a city but no sub-locality, which the app is expected to treat as not detected.
        Address cityOnly = new Address(Locale.US);
        cityOnly.setLocality("Mumbai");
        cityOnly.setLatitude(19.0000);
        cityOnly.setLongitude(72.8000);
        DeviceGeocoder.places.add(cityOnly);
        // The point is 0.0001 degrees from the city-only place and about 0.12 degrees of latitude
        // from Powai, so only the city-only place comes back.
        Activity splash = launchAt(19.0001, 72.8001);
        AppRun.advance(4000);
        FireBaseChatActivity chat = (FireBaseChatActivity) open(splash);
        TextView bar = (TextView) chat.findViewById(R.id.locationBar);
        // The lookup has not run yet, so the bar is still in its detecting state.
        assertEquals("DETECTING LOCATION", bar.getText().toString());

        runAddressFetch();
        // Runs tasks already posted to the main looper without moving the clock.
        AppRun.advance(0);
        assertFalse(LocationHelper.getInstance(context).isLocationSet());
        assertEquals("UNABLE TO DETECT LOCALITY", bar.getText().toString());
    }

    /** The launcher on a device whose last location is this point. */
    private Activity launchAt(double latitude, double longitude) {
        // The time is set to now so the location carries a current fix time.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        // Makes this the location manager's last known location for the GPS provider.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        return AppRun.launch();
    }

    /** Runs the address lookup that the splash started, once it has started it. */
    private static void runAddressFetch() {
        // A one-element array lets the anonymous Callable hand the found intent back out.
        final Intent[] fetch = new Intent[1];
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll removes the next started service intent; ones for other services are
                // dropped.
                Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                if (started != null && started.getComponent().getClassName().equals(FetchAddressIntentService.class.getName())) {
                    fetch[0] = started;
                }
                return fetch[0] != null;
            }
        }));
        // Creates the lookup service with the captured intent and delivers it with start id 1, so
        // the lookup runs inside the test.
        Robolectric.buildIntentService(FetchAddressIntentService.class, fetch[0]).create().startCommand(0, 1);
    }

    @Test
    public void noLocationStoresNothingAndThePickScreenIsTheWayIn() {
        // No location is simulated, so detection has nothing to look up.
        Activity splash = AppRun.launch();
        AppRun.advance(4000);
        assertFalse(LocationHelper.getInstance(context).isLocationSet());

        FireBaseChatActivity chat = (FireBaseChatActivity) open(splash);
        TextView bar = (TextView) chat.findViewById(R.id.locationBar);
        assertEquals("UNABLE TO DETECT LOCALITY", bar.getText().toString());
        bar.performClick();
        assertEquals(LocationActivity.class.getName(),
                shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addressScreensChangeTheLocality() {
        // A saved contact in Koramangala, Bengaluru, so its locality differs from the Powai
        // shopping locality set next.
        AddressHelper.getInstance(context).insertContactWithID("Meera", "4 Church St", "Koramangala", null, "Bengaluru", "9800000081", 7);
        AppRun.shopIn("Powai", "Mumbai");
        CartHelper cart = CartHelper.getInstance(context);
        // A cart item makes the empty-cart warning appear when the locality is changed later.
        cart.addProductToCart(ProductHelper.getInstance(context).getProducts().get(0).getProductId(), 1);
        Activity splash = AppRun.launch();
        AppRun.advance(4000);
        Activity chat = open(splash);
        chat.findViewById(R.id.cartView).performClick();
        Activity checkout = open(chat);
        checkout.findViewById(R.id.cartView).performClick();
        AddressActivity screen = (AddressActivity) open(checkout);

        // Editing the saved Bengaluru address and delivering to it triggers the locality-mismatch
        // message.
        screen.findViewById(R.id.editButton).performClick();
        AppRun.advance(100);
        screen.findViewById(R.id.deliverButton).performClick();
        assertEquals("Shopping locality is different from delivery locality", dialog().getContentView().getText().toString());
        screen.onBackPressed();
        AppRun.advance(100);

        // The negative action offers a new address in the shopping locality and fills Powai into
        // house2.
        screen.findViewById(R.id.deliverButton).performClick();
        MaterialDialog mismatch = dialog();
        assertEquals("Add Delivery Address from Powai", mismatch.getActionButton(DialogAction.NEGATIVE).getText().toString());
        mismatch.getActionButton(DialogAction.NEGATIVE).performClick();
        AppRun.advance(100);
        assertEquals("Powai", text(screen, R.id.house2));

        // Changing locality here first asks to empty the cart; accepting empties it and starts the
        // picker.
        screen.findViewById(R.id.editPencil).performClick();
        assertEquals("Changing locality now will empty your cart", dialog().getContentView().getText().toString());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(cart.isCartEmpty());
        Intent pick = shadowOf(screen).getNextStartedActivity();
        pickLocality(open(pick), 1);
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, null);
        assertEquals("Bandra West", text(screen, R.id.house2));
        screen.onBackPressed();
        AppRun.advance(100);

        // Two confirmations in a row move the shopping locality to the address's Koramangala,
        // Bengaluru and send the user to the chat to add products.
        screen.findViewById(R.id.deliverButton).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Koramangala", LocationHelper.getInstance(context).getSubLocality1());
        assertEquals("Bengaluru", LocationHelper.getInstance(context).getCity());
        Intent shop = shadowOf(screen).getNextStartedActivity();
        assertEquals(FireBaseChatActivity.class.getName(), shop.getComponent().getClassName());
        assertTrue(shop.getBooleanExtra("ADD_PRODUCT", false));
        assertTrue(screen.isFinishing());
    }

    /** Picks the locality at this row on the locality screen, which then finishes. */
    private void pickLocality(Activity picker, int row) {
        // The list is filled in the background, so the check polls until exactly three rows are
        // present.
        final ListView list = (ListView) picker.findViewById(R.id.localityList);
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() == 3;
            }
        }));
        assertEquals("Bandra West, Mumbai", list.getItemAtPosition(1));
        // Position and id are both the row number; row 1 is the Bandra West entry checked just
        // above.
        list.performItemClick(list, row, row);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Waits until products for the new locality are fetched before the caller asserts on them.
        waitForProducts();
    }

    /**
     * The 100 ms advance lets a dialog posted to the main looper show; the result is null when no
     * dialog has been shown.
     */
    private static MaterialDialog dialog() {
        AppRun.advance(100);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void waitForProducts() {
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LocationHelper.getInstance(context).isLocationSet()
                        && ProductHelper.getInstance(context).isFetchedSuccess();
            }
        }));
    }

    /**
     * Consumes the next intent the activity started; a missing intent fails with a
     * NullPointerException.
     */
    private static Activity open(Activity from) {
        return open(shadowOf(from).getNextStartedActivity());
    }

    private static Activity open(Intent intent) {
        try {
            // Builds the activity class the intent names and runs it through setup, then advances
            // 100 ms so its posted work runs.
            Activity next = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            AppRun.advance(100);
            return next;
        } catch (ClassNotFoundException e) {
            // Turns a bad class name into a test failure so callers need no throws clause.
            throw new AssertionError(e);
        }
    }
}
