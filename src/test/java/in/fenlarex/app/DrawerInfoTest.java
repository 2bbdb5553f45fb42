/*
 * Drives the chat screen's navigation drawer under Robolectric. Each test signs up a number and
 * runs the splash through home() until it starts the chat screen. It then taps drawer rows with
 * tap(), which returns the intent a row started rather than running it. When a test must click on
 * the opened screen, as with the contact, about and FAQ screens, open() turns that intent into a
 * live activity. Logout is checked both cancelled and confirmed; confirmed, it must empty each
 * listed preference file and the address and order tables, then restart the splash as a new task.
 */
package in.fenlarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import in.fenlarex.app.activity.AddressActivity;
import in.fenlarex.app.activity.FireBaseChatActivity;
import in.fenlarex.app.activity.ProductTour;
import in.fenlarex.app.activity.SplashScreen;
import in.fenlarex.app.fragments.HelpDialogFragment;
import in.fenlarex.app.helper.AddressHelper;
import in.fenlarex.app.helper.CartHelper;
import in.fenlarex.app.helper.OrderHelper;
import in.fenlarex.app.helper.ProductHelper;
import standin.StandIns;

/**
 * The navigation drawer of a signed-up user's home (chat) screen, the info screens it opens, and
 * Logout.
 */
public class DrawerInfoTest extends AppTest {

    /**
     * Set afresh before each test, then used by home() to poll Config_File and by the logout test
     * to read the stores afterwards.
     */
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void eachDrawerItemOpensItsScreen() {
        AppRun.signUp("9811200001");
        Activity chat = home();
        // Rows are indexed from 0 in drawer order, as the assertions below fix them: 0 reorder, 1
        // address book, 2 cart, 3 FAQ, 4 contact, 5 share, 6 about, 7 logout.
        assertEquals(".activity.ReorderActivity", tap(chat, 0).getComponent().getShortClassName());
        Intent addresses = tap(chat, 1);
        // The address screen reads its MODE extra to know how to open; from the drawer it must be
        // ADDRESSBOOK.
        assertEquals(AddressActivity.ADDRESSBOOK, addresses.getStringExtra("in.fenlarex.app.activity.MODE"));
        assertEquals(".activity.AddressActivity", addresses.getComponent().getShortClassName());
        Intent cart = tap(chat, 2);
        assertEquals(".activity.CheckoutActivity", cart.getComponent().getShortClassName());
        // getBooleanExtra falls back to false, so a cart intent without the navdrawer flag fails
        // here.
        assertTrue(cart.getBooleanExtra("navdrawer", false));
        assertEquals(".activity.FAQActivity", tap(chat, 3).getComponent().getShortClassName());

        // The contact screen is fully built, because its help dialog exists only after the
        // activity has gone through setup.
        Activity contact = open(tap(chat, 4));
        DialogFragment help = (DialogFragment) ((AppCompatActivity) contact).getSupportFragmentManager().findFragmentByTag("help");
        assertTrue(help instanceof HelpDialogFragment);
        assertTrue(help.getDialog().isShowing());
        help.getDialog().findViewById(R.id.callText).performClick();
        // getNextStartedActivity takes the oldest intent not yet read, so each click's intent is
        // read straight after that click.
        Intent dial = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100001", dial.getDataString());
        help.getDialog().findViewById(R.id.mailButton).performClick();
        // The mail button starts an outer intent that carries the SENDTO intent under
        // EXTRA_INTENT, so the check unwraps it first.
        Intent mail = shadowOf(contact).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The data string doubles as the failure message, so a mismatch shows the URI that was
        // actually built.
        assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:support@shop.example?subject=Place%20order"));
        help.getDialog().cancel();
        // advance(0) runs the main-thread work queued by the cancel, so the contact screen's
        // finish becomes visible.
        AppRun.advance(0);
        assertTrue(contact.isFinishing());

        Intent share = tap(chat, 5);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Only the tail is checked: the shared text must end with the store link built from this
        // package name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "https://play.google.com/store/apps/details?id=" + context.getPackageName()));

        Activity about = open(tap(chat, 6));
        about.findViewById(R.id.privacyLayout).performClick();
        // The checks below read describe's result as the screen's texts joined by " | ".
        String privacy = AppRun.describe(open(shadowOf(about).getNextStartedActivity()));
        assertTrue(privacy, privacy.startsWith("PrivacyActivity | We collect only what we need") && privacy.endsWith("| Privacy Policy"));
        about.findViewById(R.id.termsLayout).performClick();
        String terms = AppRun.describe(open(shadowOf(about).getNextStartedActivity()));
        assertTrue(terms, terms.startsWith("TermsActivity | By placing an order") && terms.endsWith("| Terms and Conditions"));

        ((ListView) chat.findViewById(R.id.drawerList)).performItemClick(null, 7, 7);
        // Row 7 starts no activity; it shows a MaterialDialog, which is fetched as the newest
        // dialog.
        MaterialDialog logout = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The expected title keeps its trailing space.
        assertEquals("Logout ", logout.getTitleView().getText().toString());
        logout.getActionButton(DialogAction.NEGATIVE).performClick();
        // The shadow returns null when no activity was started, so pressing the negative button
        // must start nothing.
        assertEquals(null, shadowOf(chat).getNextStartedActivity());
    }

    @Test
    public void logoutClearsTheStoresAndLandsOnTheTour() {
        AppRun.signUp("9811200002");
        AppRun.shopIn("Powai", "Mumbai");
        // Fills the stores logout must clear: a shop locality, a cart line of two of the first
        // listed product, one address row and one order header.
        CartHelper.getInstance(context).addProductToCart(
                ProductHelper.getInstance(context).getProducts().get(0).getProductId(), 2);
        AddressHelper.getInstance(context).insertContact("Asha", "12", "Hill Road", "", "Mumbai", "9811200002");
        OrderHelper.getInstance(context).insertOrderHeader("A1", "2024/01/01", "0", "120", "", "20");
        Activity chat = home();

        ((ListView) chat.findViewById(R.id.drawerList)).performItemClick(null, 7, 7);
        MaterialDialog logout = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The prompt names the signed-up number, so each user is asked about their own account.
        assertTrue(logout.getContentView().getText().toString().startsWith("Are you sure you want to logout 9811200002 ?"));
        logout.getActionButton(DialogAction.POSITIVE).performClick();
        for (String store : new String[]{"customer", "AUTO_CHAT_MESSAGE", "Location", "NOTIFICATION",
                "Verification_Pref", "cart", "cart_options", "cart_options_keys", "fenlarex_products_list",
                "Config_File", "PreferencesFile"}) {
            // The store name is the message, and an emptied file prints as "{}", so any leftover
            // entries show up in the failure.
            assertEquals(store, "{}", context.getSharedPreferences(store, 0).getAll().toString());
        }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getAll().isEmpty());
        assertEquals(0, AddressHelper.getInstance(context).numberOfContactRows());
        assertEquals(0, OrderHelper.getInstance(context).getOrderCount());

        Intent restart = shadowOf(chat).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), restart.getComponent().getClassName());
        // The flags must be exactly NEW_TASK|CLEAR_TASK, so the restarted splash replaces the
        // whole back stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertTrue(chat.isFinishing());
        Activity splash = open(restart);
        // With every store cleared, the splash's 4000 ms delay ends on the product tour rather
        // than on chat.
        AppRun.advance(4000);
        assertTrue(open(shadowOf(splash).getNextStartedActivity()) instanceof ProductTour);
    }

    @Test
    public void serviceDetailsShowsTheConfigTimesAndTheLocalities() {
        AppRun.signUp("9811200003");
        // Only the delivery start time is changed; the other times checked below are left as the
        // backend has them.
        StandIns.backend.setConfig("config_start_delivery_display", "07:00 AM");
        final Activity faq = open(tap(home(), 3));
        // The list fills asynchronously, and its times and areas are read only once it holds three
        // child rows.
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ListView) faq.findViewById(R.id.listView2)).getChildCount() == 3;
            }
        }));
        String shown = AppRun.describe(faq);
        assertTrue(shown, shown.contains("07:00 AM | to | 09:30 PM")
                && shown.contains("11:00 AM | to | 10:30 PM")
                && shown.contains("Areas we serve | Powai, Mumbai | Bandra West, Mumbai | Koramangala, Bengaluru |"));
    }

    /** The splash of a signed-up user, then the chat screen it opens. */
    private Activity home() {
        Activity splash = AppRun.launch();
        // The splash fetches config in the background; waiting for config_welcome in Config_File
        // ensures the fetch is done before its delay runs out.
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return context.getSharedPreferences("Config_File", 0).contains("config_welcome");
            }
        });
        // 4000 ms covers the splash delay, after which it starts the chat screen.
        AppRun.advance(4000);
        Activity chat = open(shadowOf(splash).getNextStartedActivity());
        assertTrue(chat instanceof FireBaseChatActivity);
        // The chat screen opens with a dialog on top; it is dismissed so the drawer can be
        // clicked.
        ShadowDialog.getLatestDialog().dismiss();
        return chat;
    }

    /**
     * Clicks drawer row position with its laid-out child view and returns the intent this started,
     * or null when none was started.
     */
    private static Intent tap(Activity activity, int position) {
        ListView drawer = (ListView) activity.findViewById(R.id.drawerList);
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Builds the class named in the intent's component with that intent and runs it through setup;
     * a name that cannot be loaded fails the test as an AssertionError.
     */
    private static Activity open(Intent intent) {
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
