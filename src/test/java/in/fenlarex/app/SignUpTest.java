package in.fenlarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import in.fenlarex.app.activity.FireBaseChatActivity;
import in.fenlarex.app.activity.MainActivity;
import in.fenlarex.app.activity.PaymentActivity;
import in.fenlarex.app.activity.ProductTour;
import in.fenlarex.app.activity.SummaryActivity;
import in.fenlarex.app.activity.VerificationConfirmationActivity;
import in.fenlarex.app.model.Address;
import in.fenlarex.app.utilities.VerificationIntentService;
import in.fenlarex.app.utilities.VerifyUser;
import standin.SmsGateway;
import standin.StandIns;

/**
 * Sign-up of a new user: the tour from the launcher, the number verified with the code the SMS
 * gateway was asked to send, the customer created on the backend and the chat screen opened.
 */
public class SignUpTest extends AppTest {

    private static final String MOBILE = "9876501234";
    private static final String OTHER = "9876505678";

    /**
     * Holds " | text" for each Snackbar added since the last tour() call, so a bar that has
     * already been dismissed still counts as shown.
     */
    private static StringBuilder bars;

    @Test
    public void newUserVerifiesTheNumberBySmsAndReachesTheChat() {
        ActivityController<ProductTour> turned = tour();
        Activity tour = turned.get();
        ViewPager pager = (ViewPager) tour.findViewById(R.id.pager);
        // The tour has four pages; skip jumps to the last one (index 3) and hides the page dots.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, tour.findViewById(R.id.circles).getVisibility());
        tour.findViewById(R.id.skip).performClick();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(View.GONE, tour.findViewById(R.id.circles).getVisibility());

        // The phone is turned: the tour is made anew and its pages come back from its saved state.
        tour = turned.recreate().get();
        // "Resend Code(" is the countdown label that appears once the code request has been
        // answered.
        request(tour, MOBILE, "Resend Code(");
        List<String> texts = StandIns.sms.messagesTo(MOBILE);
        // Exactly one SMS went to the number, and its first run of digits is typed in as the code.
        assertEquals(1, texts.size());
        assertTrue(texts.get(0).contains("instafrsh"));
        ((TextView) tour.findViewById(R.id.pin1)).setText(code(texts.get(0)));
        tour.findViewById(R.id.done).performClick();

        // The splash mode and the welcome and tour flags all travel to the chat screen in the
        // intent.
        Intent chat = next(tour);
        assertEquals(FireBaseChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Splash", chat.getStringExtra("MODE"));
        assertTrue(chat.getBooleanExtra("WELCOME", false) && chat.getBooleanExtra("PRODUCTTOUR", false));
        assertNotNull(StandIns.backend.customer(MOBILE));
        VerifyUser user = new VerifyUser(tour);
        assertEquals(MOBILE, user.getPendingMobile());
        assertEquals(MOBILE, user.getLoginMobile());
        assertTrue(user.isMobileVerified(MOBILE));
        // After verifying, the tour finishes itself, and the number is stored as both pending and
        // login mobile.
        assertTrue(tour.isFinishing());
        Robolectric.buildActivity(FireBaseChatActivity.class, chat).setup();
    }

    @Test
    public void checkedMistakesThenChangeResendAndTheIncomingSms() throws Exception {
        Activity tour = tour().get();
        tour.findViewById(R.id.skip).performClick();

        ((TextView) tour.findViewById(R.id.phoneEdit)).setText("98765");
        // A five-digit number is refused before any service is started, so the service queue stays
        // empty.
        tour.findViewById(R.id.verify).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please enter a valid phone number", dialog.getContentView().getText().toString());
        assertNull(shadowOf(tour).getNextStartedService());
        dialog.dismiss();

        // With the gateway down the request fails with the connection message. A new gateway is
        // then started on the same port, so earlier messages are not counted.
        StandIns.sms.stop();
        request(tour, OTHER, "Unable to request verification . Please check internet connection");
        // The screen is kept on only until the request answers, whether it failed or not.
        assertEquals(0, tour.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        StandIns.sms = SmsGateway.start(StandIns.SMS_PORT);

        request(tour, OTHER, "Resend Code(");
        assertEquals(0, tour.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        String first = code(StandIns.sms.messagesTo(OTHER).get(0));
        ((TextView) tour.findViewById(R.id.pin1)).setText(first.equals("1111") ? "2222" : "1111");
        tour.findViewById(R.id.done).performClick();
        shown(tour, "Invalid Code");

        tour.findViewById(R.id.change).performClick();
        assertTrue(tour.findViewById(R.id.phoneEdit).isShown());
        // A number and code written into the app verify nothing: only the code sent by SMS does.
        request(tour, "1234567890", "Resend Code(");
        String sent = code(StandIns.sms.messagesTo("1234567890").get(0));
        ((TextView) tour.findViewById(R.id.pin1)).setText(sent.equals("5050") ? "5051" : "5050");
        tour.findViewById(R.id.done).performClick();
        assertFalse(new VerifyUser(tour).isMobileVerified("1234567890"));
        tour.findViewById(R.id.change).performClick();
        request(tour, OTHER, "Resend Code(");
        // Moving the clock 30000 ms lets the resend countdown run out, which leaves the label
        // without its "(" count.
        AppRun.advance(30000);
        assertEquals("Resend Code", ((TextView) tour.findViewById(R.id.resend)).getText().toString());
        tour.findViewById(R.id.resend).performClick();
        run(tour, "Resend Code(");
        List<String> texts = StandIns.sms.messagesTo(OTHER);
        // Three messages went to OTHER: the request after the restart, the request after the
        // change, and the resend.
        assertEquals(3, texts.size());

        // With the backend down, the incoming SMS still fills in the code. Creating the customer
        // then fails, so RETRY and the call button show and no customer exists.
        StandIns.backend.setDown(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BROADCAST_SMS);
        tour.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu(texts.get(2))}));
        shown(tour, "RETRY");
        assertTrue(tour.findViewById(R.id.callButton).isShown());
        assertNull(StandIns.backend.customer(OTHER));

        StandIns.backend.setDown(false);
        // Once the backend is up again, retry creates the customer and opens the chat screen.
        tour.findViewById(R.id.retryButton).performClick();
        assertEquals(FireBaseChatActivity.class.getName(), next(tour).getComponent().getClassName());
        assertNotNull(StandIns.backend.customer(OTHER));
    }

    @Test
    public void aPendingNumberIsVerifiedFromTheHomeScreen() {
        final String mobile = "9800000221";
        VerifyUser user = new VerifyUser(RuntimeEnvironment.getApplication());
        user.setPendingMobile(mobile);
        // Left before the request is answered: the answer finds no screen.
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        // The count of 1 is the first SMS to this number; the 600 ms advance lets its answer
        // arrive after the screen is destroyed.
        homeRequest(left.get(), mobile, 1);
        left.pause().stop().destroy();
        AppRun.advance(600);

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The second request makes two messages, and the code typed comes from the second one,
        // get(1).
        homeRequest(home, mobile, 2);
        AppRun.advance(600);
        ((TextView) home.findViewById(R.id.codeInputEditText)).setText(code(StandIns.sms.messagesTo(mobile).get(1)));
        home.findViewById(R.id.verifyButton).performClick();
        AppRun.advance(100);
        assertTrue(user.isMobileVerified(mobile));
        // A verified number brings in the HOME fragment and clears the keep-screen-on flag.
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("HOME"));
        assertEquals(0, home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** Taps verify on the home screen's verification page and runs the service it starts. */
    private static void homeRequest(Activity home, final String mobile, final int sent) {
        home.findViewById(R.id.verifyNewNumberbutton).performClick();
        runVerification(home, mobile, sent);
    }

    /** Runs the verification service a screen started until the SMS is sent and it has answered. */
    private static void runVerification(Activity screen, final String mobile, final int sent) {
        // Takes the next started service as the verification service without checking its class,
        // unlike run. It waits until `sent` messages exist for the number and the service has
        // stopped itself.
        final VerificationIntentService service = Robolectric.buildService(VerificationIntentService.class,
                shadowOf(screen).getNextStartedService()).create().startCommand(0, 1).get();
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StandIns.sms.messagesTo(mobile).size() == sent && shadowOf(service).isStoppedBySelf();
            }
        }));
    }

    /** The launcher on a fresh install, through the splash to the tour. */
    private static ActivityController<ProductTour> tour() {
        final Activity splash = AppRun.launch();
        // Waiting for config_update_date lets the splash finish saving its config; the result is
        // not asserted.
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return splash.getSharedPreferences("Config_File", Context.MODE_PRIVATE).contains("config_update_date");
            }
        });
        AppRun.advance(4000);
        ActivityController<ProductTour> tour = Robolectric.buildActivity(ProductTour.class, next(splash)).setup();
        // A Snackbar is read as it comes up: running animations move the clock on, past its time.
        bars = new StringBuilder();
        ViewGroup content = (ViewGroup) tour.get().findViewById(android.R.id.content);
        content.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // A child without snackbar_text adds an empty string, so only Snackbars add to
                // bars.
                TextView text = (TextView) child.findViewById(R.id.snackbar_text);
                bars.append(text == null ? "" : " | " + text.getText());
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        return tour;
    }

    /** Types the number, taps verify and runs the service the tap starts. */
    private static void request(Activity tour, String number, String expected) {
        ((TextView) tour.findViewById(R.id.phoneEdit)).setText(number);
        tour.findViewById(R.id.verify).performClick();
        run(tour, expected);
    }

    /** Runs the service the tap started, until the waiting dialog closes on its answer. */
    private static void run(final Activity tour, final String expected) {
        Intent service = shadowOf(tour).getNextStartedService();
        assertEquals(VerificationIntentService.class.getName(), service.getComponent().getClassName());
        // The waiting dialog is captured before the service runs, so the check waits for that
        // dialog to close and not for a later one.
        final Dialog wait = ShadowDialog.getLatestDialog();
        Robolectric.buildService(VerificationIntentService.class, service).create().startCommand(0, 1);
        assertTrue(expected, AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll moves the clock 100 ms, so timers such as the resend countdown advance
                // while the test waits.
                AppRun.advance(100);
                return !wait.isShowing() && screen(tour).contains(expected);
            }
        }));
    }

    private static void shown(final Activity activity, final String text) {
        assertTrue(text, AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen(activity).contains(text);
            }
        }));
    }

    /** What the screen shows, and the texts of the Snackbars it has shown. */
    private static String screen(Activity activity) {
        return AppRun.describe(activity) + bars;
    }

    private static Intent next(final Activity activity) {
        // A one-element array lets the anonymous Callable store the intent it finds.
        final Intent[] next = {null};
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each call removes one started activity from the queue; polling stops at the
                // first one that is not null.
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        });
        assertNotNull(next[0]);
        return next[0];
    }

    /** The code as a person reads it from the text: its first run of digits. */
    private static String code(String text) {
        // Only the first run of digits is taken, so any later number in the message is ignored.
        Matcher m = Pattern.compile("[0-9]+").matcher(text);
        assertTrue(m.find());
        return m.group();
    }

    /** An incoming SMS-DELIVER PDU (no SMSC, sender "12", UCS-2 text). */
    private static byte[] pdu(String text) throws Exception {
        // The body is the text in UTF-16BE, two bytes per character. The header's last byte holds
        // the body length, so a 40-character text gives 80, and a body over 255 bytes would wrap
        // in that byte.
        byte[] body = text.getBytes("UTF-16BE");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0, 4, 2, (byte) 0x81, 0x21, 0, 8, 0x42, 0x10, 0x10, 0, 0, 0, 0, (byte) body.length});
        out.write(body);
        return out.toByteArray();
    }

    @Test
    public void anOrderFromAnUnverifiedNumberIsVerifiedFirst() {
        AppRun.signUp("9800000201");
        AppRun.shopIn("Powai", "Mumbai");
        // The delivery phone differs from the signed-up number, so placing the order goes to
        // verification with that phone in BROWSE mode.
        Address address = new Address();
        address.setPhone("9800000299");
        Bundle bundle = new Bundle();
        bundle.putSerializable("address", address);
        Intent pay = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class)
                .putExtra(VerificationConfirmationActivity.EXTRA_PARAM1, bundle)
                .putExtra(VerificationConfirmationActivity.MODE, VerificationConfirmationActivity.BROWSE);

        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, pay).setup().get();
        payment.placeOrder();
        Intent next = shadowOf(payment).getNextStartedActivity();
        assertEquals(VerificationConfirmationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("9800000299", next.getStringExtra(VerificationConfirmationActivity.MOBILE_NUMBER));
        assertEquals(VerificationConfirmationActivity.BROWSE, next.getStringExtra(VerificationConfirmationActivity.MODE));
        assertNotNull(next.getStringExtra("paymentOption"));

        // The second number is verified there with the code of its SMS; the first stays verified.
        Activity verify = Robolectric.buildActivity(VerificationConfirmationActivity.class, next).setup().get();
        // This is the first SMS to 9800000299; the 600 ms advance lets the answer settle before
        // the code is typed.
        runVerification(verify, "9800000299", 1);
        AppRun.advance(600);
        ((TextView) verify.findViewById(R.id.codeInputEditText)).setText(code(StandIns.sms.messagesTo("9800000299").get(0)));
        verify.findViewById(R.id.verifyButton).performClick();
        assertEquals(SummaryActivity.class.getName(), next(verify).getComponent().getClassName());

        // With the phone set to the signed-up, already verified number, placing the order leads
        // straight to the summary.
        address.setPhone("9800000201");
        payment = Robolectric.buildActivity(PaymentActivity.class, pay).setup().get();
        payment.placeOrder();
        assertEquals(SummaryActivity.class.getName(),
                shadowOf(payment).getNextStartedActivity().getComponent().getClassName());
    }
}
