/*
 * Builds intents the way Play services delivers push messages, runs MyGcmListenerService on each
 * one, and reads back what the NotificationManager shadow recorded. The first test covers each
 * message type. The second follows a signed-up user's launch from the splash to the chat screen,
 * runs the registration service, and compares the token the backend stored with the one InstanceID
 * gives. deliver is the shared path: it clears all notifications, puts the key/value pairs into
 * the intent, waits until the service stops itself, and then looks up the notification posted
 * under the given id.
 */
package in.fenlarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.Callable;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import in.fenlarex.app.activity.FireBaseChatActivity;
import in.fenlarex.app.activity.SplashScreen;
import in.fenlarex.app.helper.FeedbackHelper;
import in.fenlarex.app.helper.OrderHelper;
import in.fenlarex.app.services.MyGcmListenerService;
import in.fenlarex.app.services.RegistrationIntentService;
import standin.StandIns;

/**
 * Push messages as Play services delivers them to MyGcmListenerService, and the push token sent
 * to the backend on the first start.
 */
public class PushTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The shadow records what is posted through manager, so cancelAll on manager also empties what
     * notifications reports.
     */
    private final ShadowNotificationManager notifications = shadowOf(manager);

    @Test
    public void eachMessageTypeShowsWhatItAsks() {
        Notification small = deliver(110, "type", "MARKETING-SMALL", "title", "Mangoes", "text", "Alphonso in");
        assertEquals("Mangoes", small.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Alphonso in", small.extras.getString(Notification.EXTRA_TEXT));
        // A marketing message's content intent opens the splash screen rather than the chat.
        assertEquals(SplashScreen.class.getName(),
                shadowOf(small.contentIntent).getSavedIntent().getComponent().getClassName());

        Notification big = deliver(110, "type", "TRANSACTIONAL-BIG", "title", "Order", "text", "On its way",
                "text_more", "Order 1001 leaves the store now");
        assertEquals("On its way", big.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Order 1001 leaves the store now", big.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // The result of deliver is not used here. The test waits until any notification is posted
        // and then reads id 110, so a picture notification that appears after deliver returns is
        // still found.
        deliver(110, "type", "MARKETING-BIG-IMAGE", "title", "Offer", "text", "Today",
                "image_url", "https://127.0.0.1/api/v1/images/offer.png");
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notifications.size() > 0;
            }
        }));
        Notification image = notifications.getNotification(110);
        assertEquals(48, ((Bitmap) image.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());

        // A chat message carries only its type, yet the notification gets a fixed text and opens
        // the chat screen.
        Notification chat = deliver(55, "type", "CHAT");
        assertEquals("New chat message", chat.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(FireBaseChatActivity.class.getName(),
                shadowOf(chat.contentIntent).getSavedIntent().getComponent().getClassName());

        // The order header is stored first because the feedback message's title carries an order
        // id. The message posts nothing and only marks feedback as pending.
        OrderHelper.getInstance(context).insertOrderHeader("1002", "2026-12-01 10:00:00", "0.00", "120.00", "", "0.00");
        assertNull(deliver(110, "type", "FEEDBACK", "title", "1002"));
        assertTrue(FeedbackHelper.getInstance(context).isFeedbackPending());

        // Checked: no text, or a big-image message without its picture, shows nothing.
        assertNull(deliver(110, "type", "MARKETING-SMALL", "title", "Mangoes"));
        assertNull(deliver(110, "type", "MARKETING-BIG-IMAGE", "title", "Offer", "text", "Today"));
    }

    @Test
    public void firstStartSendsTheTokenAndTheChatScreenHoldsBackChatNotifications() throws Exception {
        AppRun.signUp("9811122233");
        Activity splash = AppRun.launch();
        // Moving the clock 4000 ms lets the splash start its next screen, which is then built as
        // the chat screen.
        AppRun.advance(4000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityController<FireBaseChatActivity> chat = Robolectric.buildActivity(FireBaseChatActivity.class, next).setup();

        Intent registration = shadowOf(chat.get()).getNextStartedService();
        // Started services are queued in order, so other services the chat screen starts are
        // skipped. If the registration service never starts, the queue runs out to null and the
        // loop ends in an exception.
        while (!registration.getComponent().getClassName().equals(RegistrationIntentService.class.getName())) {
            registration = shadowOf(chat.get()).getNextStartedService();
        }
        Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        // The BACKEND flag in the NOTIFICATION preferences becoming true is taken as the sign that
        // the token reached the backend.
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return context.getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE).getBoolean("BACKEND", false);
            }
        }));
        assertEquals(InstanceID.getInstance(context).getToken(context.getString(R.string.gcm_sender_id),
                GoogleCloudMessaging.INSTANCE_ID_SCOPE, null), StandIns.backend.gcmToken("9811122233"));

        // While the chat screen is resumed, a chat push shows nothing; once it is paused, the same
        // message is shown.
        assertNull(deliver(55, "type", "CHAT"));
        chat.pause();
        assertNotNull(deliver(55, "type", "CHAT"));
    }

    /**
     * Delivers a message with this data as Play services does, waits until the service has
     * handled it, and gives the notification it shows with this id (or null).
     */
    private Notification deliver(int id, String... data) {
        // Without this, a notification left from an earlier call under the same id (110 here)
        // would be returned again.
        manager.cancelAll();
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Arguments are read as key, value pairs, so an odd count runs past the end of the array.
        for (int i = 0; i < data.length; i += 2) {
            message.putExtra(data[i], data[i + 1]);
        }
        final MyGcmListenerService service = Robolectric.buildService(MyGcmListenerService.class, message)
                .create().startCommand(0, 1).get();
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(service).isStoppedBySelf();
            }
        }));
        // Advancing by zero runs the main-looper tasks that are already due without moving the
        // clock.
        AppRun.advance(0);
        return notifications.getNotification(id);
    }
}
