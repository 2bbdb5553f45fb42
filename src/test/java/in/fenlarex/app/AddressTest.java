/*
 * Robolectric tests that drive the address screens through the app's own flow: sign up, pick a
 * shop locality, launch, then follow each started-activity intent screen by screen. The helpers at
 * the bottom call AppRun.advance before reading, so posted UI work and backend answers are handled
 * first. Assertions check both what the screen shows and what the backend and AddressHelper
 * stored.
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
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

import in.fenlarex.app.activity.AddressActivity;
import in.fenlarex.app.activity.PaymentActivity;
import in.fenlarex.app.helper.AddressHelper;
import in.fenlarex.app.helper.CartHelper;
import in.fenlarex.app.helper.ProductHelper;
import in.fenlarex.app.model.Address;
import standin.StandIns;

/**
 * Delivery addresses: the form, the list with edit, delete and deliver, and the address book.
 */
public class AddressTest extends AppTest {

    /**
     * Each test uses its own number, so one test's stored addresses can't change the other's
     * counts.
     */
    private static final String USER = "9800000091";
    private static final String BOOK_USER = "9800000092";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void fromTheCartAddEditAddDeleteAndDeliver() throws Exception {
        AppRun.signUp(USER);
        AppRun.shopIn("Powai", "Mumbai");
        CartHelper.getInstance(context).addProductToCart(ProductHelper.getInstance(context).getProducts().get(0).getProductId(), 1);
        // The launch screen gets 4000ms before its started activity is taken; later hops use 0.
        Activity chat = open(AppRun.launch(), 4000);
        chat.findViewById(R.id.cartView).performClick();
        Activity cart = open(chat, 0);
        cart.findViewById(R.id.cartView).performClick();
        AddressActivity screen = (AddressActivity) open(cart, 0);

        // A new form is prefilled with the phone from the signed-up number and the locality and
        // city from shopIn.
        assertEquals(USER, text(screen, R.id.phoneEdit));
        assertEquals("Powai", text(screen, R.id.house2));
        assertEquals("Mumbai", text(screen, R.id.house3));
        save(screen, "Asha", "12 Lake Road");
        JSONObject stored = StandIns.backend.addresses(USER).get(0);
        assertEquals("Powai", stored.getJSONObject("locality_city").getString("locality"));
        // The id the backend assigned must be the one AddressHelper keeps, so later edits and
        // deletes reach the same record.
        assertEquals(stored.getInt("id"), AddressHelper.getInstance(context).getAllAddresses().get(0).getId());

        // Back returns the screen to its list, where each row joins its fields with " | ".
        screen.onBackPressed();
        assertTrue(shown(screen).contains("Asha | 12 Lake Road | Powai, Mumbai | +91 " + USER));
        screen.findViewById(R.id.editButton).performClick();
        AppRun.advance(100);
        assertEquals("12 Lake Road", text(screen, R.id.houseEdit));
        // A null house keeps the field as it is; the edit must update the one stored record, not
        // add a second.
        save(screen, "Asha K", null);
        assertEquals(1, StandIns.backend.addresses(USER).size());
        assertEquals("Asha K", StandIns.backend.addresses(USER).get(0).getString("name"));
        screen.onBackPressed();

        screen.findViewById(R.id.addAddressView).performClick();
        AppRun.advance(100);
        save(screen, "Ravi", "7 Hill View");
        screen.onBackPressed();
        assertEquals(2, rows(screen).getCount());

        // Row 1 is the second address, Ravi's, and it is selected for the delete that follows.
        rows(screen).getChildAt(1).findViewById(R.id.rb1).performClick();
        screen.findViewById(R.id.deleteButton).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The backend has removed it before its answer reaches the app's list.
                return StandIns.backend.addresses(USER).size() == 1 && rows(screen).getCount() == 1;
            }
        }));
        assertEquals(1, rows(screen).getCount());
        assertFalse(shown(screen).contains("Ravi"));

        rows(screen).getChildAt(0).findViewById(R.id.rb1).performClick();
        // Called only for its advance, so the selection settles before delivering.
        rows(screen);
        screen.findViewById(R.id.deliverButton).performClick();
        Intent pay = shadowOf(screen).getNextStartedActivity();
        // The chosen address reaches payment serialized inside the PARAM1 bundle and also becomes
        // the selected billing address.
        Address asha = (Address) pay.getBundleExtra("in.fenlarex.app.activity.PARAM1").getSerializable("address");
        assertEquals("Asha K", asha.getName());
        assertEquals(asha.getId(), AddressHelper.getInstance(context).getSelectedBillingAddress());
        // Building PaymentActivity from that intent checks that the handoff actually renders the
        // checkout.
        assertTrue(AppRun.describe(Robolectric.buildActivity(PaymentActivity.class, pay).setup().get()).contains("Checkout"));
    }

    @Test
    public void addressBookWarningsRefusalsAndFailedDelete() {
        AppRun.signUp(BOOK_USER);
        AppRun.shopIn("Andheri", "Mumbai");
        Activity chat = open(AppRun.launch(), 4000);
        AddressActivity first = fromDrawer(chat);
        first.onBackPressed();
        assertTrue(first.isFinishing());

        final AddressActivity book = fromDrawer(chat);
        // Opened from the drawer, the form's action button is labelled DONE.
        assertEquals("DONE", text(book, R.id.deliverButton));
        int[] fields = {R.id.nameEdit, R.id.houseEdit, R.id.house2, R.id.house3, R.id.phoneEdit};
        String[] warnings = {"Name is mandatory", "Address is mandatory", "Locality is mandatory", "City is mandatory",
                "Phone number is mandatory"};
        set(book, R.id.nameEdit, "Asha");
        set(book, R.id.houseEdit, "12 Lake Road");
        // Blanks one field at a time, with the others filled, and checks each warning in order.
        // Name and address get spaces, so whitespace-only input counts as empty; locality, city
        // and phone get "".
        for (int i = 0; i < fields.length; i++) {
            String kept = text(book, fields[i]);
            set(book, fields[i], i < 2 ? "  " : "");
            book.findViewById(R.id.deliverButton).performClick();
            assertEquals(warnings[i], dialog().getContentView().getText().toString());
            set(book, fields[i], kept);
        }
        set(book, R.id.phoneEdit, "98000");
        // A five-digit number passes the empty check but fails the phone-number check.
        book.findViewById(R.id.deliverButton).performClick();
        assertEquals("Please enter a valid phone number", dialog().getContentView().getText().toString());
        set(book, R.id.phoneEdit, BOOK_USER);

        // The locality set by shopIn is refused by the backend as out of service area, so nothing
        // is stored.
        book.findViewById(R.id.deliverButton).performClick();
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Advancing inside the poll lets the refusal be handled before each check.
                AppRun.advance(100);
                return shown(book).contains("Add address failed. Locality is out of our service area");
            }
        }));
        assertEquals(0, StandIns.backend.addresses(BOOK_USER).size());

        // The pencil starts the locality picker, whose list loads asynchronously and is expected
        // to hold three entries.
        book.findViewById(R.id.editPencil).performClick();
        Intent pick = shadowOf(book).getNextStartedActivity();
        final ListView localities = (ListView) open(pick).findViewById(R.id.localityList);
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return localities.getCount() == 3;
            }
        }));
        localities.performItemClick(localities, 0, 0);
        // The picker's result is delivered to book with receiveResult; after it, the form shows
        // Powai.
        shadowOf(book).receiveResult(pick, Activity.RESULT_OK, null);
        assertEquals("Powai", text(book, R.id.house2));
        book.findViewById(R.id.deliverButton).performClick();
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(book) != null && rows(book).getCount() == 1;
            }
        }));
        // After a successful save from the drawer, the screen shows the list and hides the action
        // button.
        assertEquals(View.GONE, book.findViewById(R.id.deliverButton).getVisibility());

        StandIns.backend.setDown(true);
        book.findViewById(R.id.deleteButton).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // The result is asserted only after the backend is back up, so a failed wait can't leave
        // it down.
        boolean failed = AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(book).contains("Unable to delete address . Please check internet connection");
            }
        });
        StandIns.backend.setDown(false);
        assertTrue(failed);
        assertEquals(1, rows(book).getCount());
        assertEquals(1, StandIns.backend.addresses(BOOK_USER).size());
    }

    /** Fills the form (a null keeps the field) and saves it; the payment screen opens. */
    private void save(final AddressActivity screen, String name, String house) {
        set(screen, R.id.nameEdit, name);
        if (house != null) {
            set(screen, R.id.houseEdit, house);
        }
        screen.findViewById(R.id.deliverButton).performClick();
        // A one-element array lets the anonymous Callable hand the intent out, because captured
        // locals must be effectively final.
        final Intent[] next = new Intent[1];
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(screen).getNextStartedActivity();
                return next[0] != null;
            }
        }));
        // Every save, edits included, must go on to the payment screen.
        assertEquals(PaymentActivity.class.getName(), next[0].getComponent().getClassName());
    }

    private AddressActivity fromDrawer(Activity chat) {
        ListView drawer = (ListView) chat.findViewById(R.id.drawerList);
        // The drawer item at position 1 opens the address screen.
        drawer.performItemClick(drawer, 1, 1);
        return (AddressActivity) open(chat, 0);
    }

    /**
     * Advances by after so the previous screen's delayed start fires, then builds whichever
     * activity it started.
     */
    private static Activity open(Activity from, long after) {
        AppRun.advance(after);
        return open(shadowOf(from).getNextStartedActivity());
    }

    private static Activity open(Intent intent) {
        try {
            // The class comes from the intent's component, so any target activity can be built;
            // setup takes it through its lifecycle until it is visible.
            Activity next = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            AppRun.advance(100);
            return next;
        } catch (ClassNotFoundException e) {
            // A class that can't be loaded fails the test instead of returning null.
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the most recently shown dialog after letting it appear; the cast expects a
     * MaterialDialog.
     */
    private static MaterialDialog dialog() {
        AppRun.advance(100);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The list is looked up on each call because it may exist only after the screen switches away
     * from the form.
     */
    private static ListView rows(Activity screen) {
        AppRun.advance(100);
        return (ListView) screen.findViewById(R.id.addressList);
    }

    private static String shown(Activity screen) {
        AppRun.advance(100);
        return AppRun.describe(screen);
    }

    private static String text(Activity screen, int id) {
        return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
    }

    private static void set(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }
}
