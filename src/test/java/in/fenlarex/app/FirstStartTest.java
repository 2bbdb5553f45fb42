/*
 * Covers the splash's first-start branches before its usual timed hand-off. Local address and
 * order rows plus a pending mobile make the splash start MigrationService. Because Robolectric
 * only records started services, runMigrationService runs it by hand until it stops itself.
 * Turning the backend down and up, and clearing the active network, drive the retry and call
 * buttons. A forced update is stored through ConfigApiHandler before launch, and the day-change
 * case writes yesterday into customer's "day" and resumes open screens. nextActivity takes started
 * intents from the application shadow one at a time, in order.
 */
package in.fenlarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import in.fenlarex.app.activity.CheckoutActivity;
import in.fenlarex.app.activity.FireBaseChatActivity;
import in.fenlarex.app.activity.ProductTour;
import in.fenlarex.app.activity.SplashScreen;
import in.fenlarex.app.dialogue.MandatoryUpdateFragment;
import in.fenlarex.app.helper.AddressHelper;
import in.fenlarex.app.helper.OrderHelper;
import in.fenlarex.app.model.Address;
import in.fenlarex.app.model.Product;
import in.fenlarex.app.services.ConfigApiHandler;
import in.fenlarex.app.services.MigrationService;
import in.fenlarex.app.utilities.VerifyUser;
import standin.StandIns;

/**
 * The splash's first-start branches: migration from the old app's Address.db, offline retry,
 * mandatory update and the day-change restart.
 */
public class FirstStartTest extends AppTest {

    /**
     * Application context, shared by the helpers, the preference reads and the shadows in every
     * test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void oldAppUserIsMigratedAndGoesOnToChat() {
        // Seeds two local addresses, a two-line order 5001 and a pending mobile, which migration
        // should move under that number.
        AddressHelper addresses = AddressHelper.getInstance(context);
        addresses.insertContact("Asha", "12 Lake View", "Hiranandani, Powai", "", "Mumbai", "9811100001");
        addresses.insertContact("Ravi", "4 Hill Road", "Pali Hill, Bandra West", "", "Mumbai", "9811100002");
        OrderHelper orders = OrderHelper.getInstance(context);
        orders.insertOrder("5001", "101", "2016-03-01 10:00:00", "Apple", "1 kg", "120", "1", "2", "kg");
        orders.insertOrder("5001", "104", "2016-03-01 10:00:00", "Tomato", "500 g", "40", "0.5", "1", "g");
        new VerifyUser(context).setPendingMobile("9811111111");

        Activity splash = AppRun.launch();
        // Launching the splash starts the migration service; the test runs it, then advance lets
        // the splash act on the result.
        runMigrationService();
        AppRun.advance(1000);

        assertEquals(FireBaseChatActivity.class.getName(), nextActivity().getComponent().getClassName());
        // The pending mobile becomes the signed-in user name once migration is done.
        assertEquals("9811111111", new VerifyUser(context).getCustomerUserName());
        List<String> names = new ArrayList<String>();
        for (JSONObject address : StandIns.backend.addresses("9811111111")) {
            names.add(address.optString("name"));
        }
        for (Address address : addresses.getAllAddresses()) {
            names.add(address.getName());
        }
        // Backend names come first, then local ones; Asha and Ravi appear in both, in insertion
        // order, so the addresses are uploaded and also kept locally.
        assertEquals("[Asha, Ravi, Asha, Ravi]", names.toString());
        assertEquals(2, orders.getOrder("5001").size());
        // Order 5001 keeps both lines, but its product ids 101 and 104 now read as FRU001 and
        // VEG001.
        assertEquals("[FRU001, VEG001]", productIds("5001"));
        // The payable total is a float, so it is compared within 0.01.
        assertEquals(280f, orders.getOrderPayable("5001"), 0.01f);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void migrationFailuresRetryOrWipeTheOldData() {
        AddressHelper.getInstance(context).insertContact("Asha", "7 Lane", "Koregaon Park, Pune", "", "Pune", "9811100003");
        OrderHelper.getInstance(context).insertOrder("5002", "101", "2016-03-02 10:00:00", "Apple", "1 kg", "120", "1", "1", "kg");
        new VerifyUser(context).setPendingMobile("9833333333");
        // With the backend down, the first migration run fails and the splash offers a retry.
        StandIns.backend.setDown(true);

        Activity splash = AppRun.launch();
        runMigrationService();
        Button retry = (Button) splash.findViewById(R.id.retryButton);
        assertTrue(retry.isShown() && splash.findViewById(R.id.callButton).isShown());
        // On failure, the progress bar is hidden while the retry and call buttons are shown.
        assertFalse(splash.findViewById(R.id.progressBarSplash).isShown());

        StandIns.backend.setDown(false);
        // Retry starts the service again, so a second started-service intent has to be run.
        retry.performClick();
        runMigrationService();
        AppRun.advance(1000);

        // After a successful retry, both local tables are empty: no contact rows and no orders
        // through the old helper.
        assertEquals(0, AddressHelper.getInstance(context).numberOfContactRows());
        assertEquals(0, OrderHelper.getInstance(context).getOrdersOLDHelper().size());
        assertFalse(retry.isShown());
        assertEquals(FireBaseChatActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void offlineStartRetriesOnceTheNetworkIsBack() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The live network info is kept so it can be restored once the offline part is done.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Activity splash = AppRun.launch();
        Button retry = (Button) splash.findViewById(R.id.retryButton);
        View call = splash.findViewById(R.id.callButton);
        assertTrue(retry.isShown() && call.isShown());
        // The call button dials the number held in fenlarex_phone_no.
        call.performClick();
        Intent dial = nextActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + context.getString(R.string.fenlarex_phone_no), dial.getDataString());

        retry.performClick();
        // While it checks, the button reads CHECKING AGAIN...; still offline after 1000 ms, it
        // falls back to the no-internet text.
        assertEquals("CHECKING AGAIN...", retry.getText().toString());
        AppRun.advance(1000);
        assertEquals(context.getString(R.string.no_internet_connection), retry.getText().toString());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        retry.performClick();
        AppRun.advance(1000);
        // Once online, a retry hides both buttons; nobody is signed up, so after the 4000 ms delay
        // the splash opens the product tour.
        assertFalse(retry.isShown() || call.isShown());
        AppRun.advance(4000);
        assertEquals(ProductTour.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void storedForcedUpdateShowsOnlyTheUpdateDialog() {
        // Config is stored before launch by calling getConfig directly and waiting until
        // Config_File holds version 2.
        StandIns.backend.setConfig("config_force_update", true);
        StandIns.backend.setConfig("config_app_version", 2);
        ConfigApiHandler.getConfig(context);
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return context.getSharedPreferences("Config_File", Context.MODE_PRIVATE).getInt("config_app_version", 0) == 2;
            }
        }));

        Activity splash = AppRun.launch();
        AppRun.advance(5000);
        // Even 5000 ms in, past the usual delay, no screen is started; only the update dialog is
        // shown.
        assertNull(nextActivity());
        DialogFragment update = (DialogFragment) splash.getFragmentManager().findFragmentByTag("update");
        assertTrue(update instanceof MandatoryUpdateFragment);
        ((AlertDialog) update.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.advance(100);
        // The positive button opens this package's store page and finishes the splash.
        assertEquals("https://play.google.com/store/apps/details?id=" + context.getPackageName(), nextActivity().getDataString());
        assertTrue(splash.isFinishing());
        StandIns.backend.setConfig("config_force_update", false);
    }

    @Test
    public void screenResumedOnALaterDayRestartsTheSplash() {
        AppRun.signUp("9844444444");
        AppRun.shopIn("Powai", "Mumbai");
        AppRun.launch();
        AppRun.advance(4000);
        // A normal start (signed up, shop chosen) leads to chat, and its cart view opens checkout;
        // both stay live so they can be paused and resumed.
        ActivityController<FireBaseChatActivity> chat = Robolectric.buildActivity(FireBaseChatActivity.class, nextActivity()).setup();
        chat.get().findViewById(R.id.cartView).performClick();
        ActivityController<CheckoutActivity> cart = Robolectric.buildActivity(CheckoutActivity.class, nextActivity()).setup();

        // Formats the time 24 hours back as MM/dd, so the stored day differs from today's.
        String yesterday = new SimpleDateFormat("MM/dd").format(System.currentTimeMillis() - 24 * 3600 * 1000L);
        // commit writes synchronously, so the new day is in place before the resume reads it.
        context.getSharedPreferences("customer", Context.MODE_PRIVATE).edit().putString("day", yesterday).commit();
        // On resume, checkout finds the stored day is not today, restarts the splash as a new task
        // and finishes itself.
        cart.pause().resume();

        Intent restart = nextActivity();
        assertEquals(SplashScreen.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertTrue(cart.get().isFinishing());

        // The chat screen runs the same day check on its own resume.
        chat.pause().resume();
        assertEquals(SplashScreen.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(chat.get().isFinishing());
    }

    @Test
    public void splashLeftBeforeItsDelayOpensNothing() {
        // Makes any bind to this action fail under Robolectric, so the splash's setup does not
        // wait on that service.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        // The splash is backed out and destroyed before its delay ends; advancing 5000 ms
        // afterwards must start nothing.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        AppRun.advance(5000);
        assertNull(nextActivity());
    }

    /** Runs the service the splash started, as Android does, until it stops itself. */
    private void runMigrationService() {
        // Takes the oldest service intent the application recorded and checks that it is
        // MigrationService.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MigrationService.class.getName(), intent.getComponent().getClassName());
        // Creates the service and delivers one start command with flags 0 and start id 1, as the
        // system would.
        final ServiceController<MigrationService> service = Robolectric.buildService(MigrationService.class, intent)
                .create().startCommand(0, 1);
        // The service works in the background; done means it has called stopSelf.
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(service.get()).isStoppedBySelf();
            }
        }));
        service.destroy();
        // advance(0) runs the main-thread work the service posted, such as the splash's reaction
        // to the result.
        AppRun.advance(0);
    }

    private Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Lists the product ids of an order's lines, in the order the helper returns them, as a string
     * such as [FRU001, VEG001].
     */
    private String productIds(String orderNo) {
        List<String> ids = new ArrayList<String>();
        for (Object product : OrderHelper.getInstance(context).getOrder(orderNo)) {
            ids.add(((Product) product).getProductId());
        }
        return ids.toString();
    }
}
