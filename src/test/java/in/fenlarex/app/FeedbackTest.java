package in.fenlarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RatingBar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import in.fenlarex.app.activity.FeedbackActivity;
import in.fenlarex.app.activity.FireBaseChatActivity;
import in.fenlarex.app.activity.SummaryActivity;
import in.fenlarex.app.helper.CartHelper;
import in.fenlarex.app.helper.FeedbackHelper;
import in.fenlarex.app.helper.OrderHelper;
import in.fenlarex.app.services.CartApiHandler;
import standin.StandIns;

/**
 * Order feedback: an order the backend flags as awaiting feedback sends the next start to the
 * feedback screen; the rating given there reaches the backend and the start after goes to chat.
 */
public class FeedbackTest extends AppTest {

    private static final String MOBILE = "9812312312";

    @Test
    public void flaggedOrderIsRatedAndTheNextStartGoesToChat() throws Exception {
        String order = placeFlaggedOrder();
        Activity feedback = startWithFeedbackKnown(FeedbackActivity.class);
        String screen = AppRun.describe(feedback);
        assertTrue(screen, screen.contains("ORDER No. " + order));
        assertTrue(screen, screen.contains("Rs." + StandIns.backend.order(order).getString("total_cost")));

        ((RatingBar) feedback.findViewById(R.id.ratingBar)).setRating(2);
        AppRun.advance(1000);
        RadioButton reason = (RadioButton) feedback.findViewById(R.id.feedbackReasonLate);
        assertTrue(reason.isShown());
        reason.performClick();
        ((EditText) feedback.findViewById(R.id.negativeFeedbackComment)).setText("Came an hour late");
        feedback.findViewById(R.id.submitButton).performClick();

        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StandIns.backend.feedback().size() > 0;
            }
        }));
        JSONObject stored = StandIns.backend.feedback().get(0);
        assertEquals(order, stored.getString("order1"));
        assertEquals(2, stored.getInt("rating"));
        assertEquals(reason.getText().toString(), stored.getString("reason"));
        assertEquals("Came an hour late", stored.getString("comment"));
        Intent chat = shadowOf(feedback).getNextStartedActivity();
        assertEquals(FireBaseChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Splash", chat.getStringExtra("MODE"));
        assertTrue(feedback.isFinishing());

        started(AppRun.launch(), FireBaseChatActivity.class);
    }

    @Test
    public void submitNeedsRatingAndReasonAndBackLeavesItPending() {
        placeFlaggedOrder();
        int stored = StandIns.backend.feedback().size();
        Activity feedback = startWithFeedbackKnown(FeedbackActivity.class);

        feedback.findViewById(R.id.submitButton).performClick();
        assertEquals("Please provide a rating", ShadowToast.getTextOfLatestToast());
        RatingBar rating = (RatingBar) feedback.findViewById(R.id.ratingBar);
        // Frames run only as the clock moves on, so the slide takes its time.
        ShadowChoreographer.setPaused(true);
        rating.setRating(3);
        // Raised to 5 while the rating slides up: no reason list; lowered again, it is back.
        AppRun.advance(100);
        rating.setRating(5);
        AppRun.advance(1000);
        assertFalse(feedback.findViewById(R.id.negativeFeedbackLayout).isShown());
        rating.setRating(3);
        feedback.findViewById(R.id.submitButton).performClick();
        assertEquals("Please select a reason", ShadowToast.getTextOfLatestToast());

        feedback.onBackPressed();
        assertTrue(feedback.isFinishing());
        assertEquals(stored, StandIns.backend.feedback().size());
        started(AppRun.launch(), FeedbackActivity.class);
    }

    /**
     * A signed-up customer in Powai places a cash order of two apples on the summary screen (as
     * checkout opens it), and the backend then asks for feedback on it. Returns the order number.
     */
    private static String placeFlaggedOrder() {
        final Context context = RuntimeEnvironment.getApplication();
        AppRun.signUp(MOBILE);
        AppRun.shopIn("Powai", "Mumbai");
        final CartHelper cart = CartHelper.getInstance(context);
        cart.addProductToCart("1", 2);
        CartApiHandler.createCart(context, null);
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cart.isCartExists();
            }
        }));
        Robolectric.buildActivity(SummaryActivity.class, new Intent(context, SummaryActivity.class)
                .putExtra("paymentOption", context.getString(R.string.cod_payment))).setup();
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return OrderHelper.getInstance(context).getOrders().size() == 1;
            }
        }));
        String order = (String) OrderHelper.getInstance(context).getOrders().get(0);
        StandIns.backend.requestFeedback(order);
        return order;
    }

    /** Starts the app, waits till it knows of the pending feedback, and opens the screen it goes to. */
    private static Activity startWithFeedbackKnown(Class<? extends Activity> expected) {
        final Activity splash = AppRun.launch();
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return FeedbackHelper.getInstance(splash).isFeedbackPending();
            }
        }));
        return started(splash, expected);
    }

    /** Waits out the splash and opens the screen it starts. */
    private static Activity started(Activity splash, Class<? extends Activity> expected) {
        AppRun.advance(4000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }
}
