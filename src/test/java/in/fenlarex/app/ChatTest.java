/*
 * Exercises the chat home screen, reached through the splash and through the extras that other
 * screens send it. Texts go through the Firebase client to the chat store URL under a node named
 * by the user's mobile. The store's side is played by writing a message, and later a read mark,
 * into the same node. The tests poll the list adapter until its count matches each step, and they
 * render rows straight from the adapter, so the checks do not depend on what is laid out.
 */
package in.fenlarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.firebase.client.Firebase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import in.fenlarex.app.activity.FireBaseChatActivity;
import in.fenlarex.app.fragments.CategoryFragment;
import in.fenlarex.app.fragments.ReorderFragment;
import in.fenlarex.app.helper.CartHelper;
import in.fenlarex.app.helper.ProductHelper;
import in.fenlarex.app.model.FBChatMessage;

/**
 * The chat home screen: a signed-up user lands on it from the splash, sends texts and sees the
 * store's answers.
 */
public class ChatTest extends AppTest {

    @Test
    public void splashLandsOnChatWhereTextsAreSentAndTheStoreAnswers() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        AppRun.signUp("9812345670");
        Activity splash = AppRun.launch();
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the splash's config fetch has stored config_welcome, which the
                // welcome dialog shown on the chat screen relies on.
                return context.getSharedPreferences("Config_File", Context.MODE_PRIVATE)
                        .contains("config_welcome");
            }
        }));
        // Moves the clock past the splash's delay, so that it starts the next activity.
        AppRun.advance(4000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(FireBaseChatActivity.class.getName(), next.getComponent().getClassName());
        final Activity chat = Robolectric.buildActivity(FireBaseChatActivity.class, next).setup().get();

        // The welcome dialog is dismissed so that later lookups, and the chat itself, are not
        // covered by it.
        MaterialDialog welcome = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Welcome!", welcome.getTitleView().getText().toString());
        welcome.dismiss();

        final ListView list = (ListView) chat.findViewById(R.id.chatList);
        send(chat, "Two kilos of onions", 1);
        // The count stays at 1 after a whitespace-only text, so such texts are never added to the
        // list.
        send(chat, "   ", 1);
        send(chat, "And a dozen eggs", 2);

        // The store answers with a message dated yesterday at 14:30.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        yesterday.set(Calendar.HOUR_OF_DAY, 14);
        yesterday.set(Calendar.MINUTE, 30);
        Map<String, Object> answer = new HashMap<String, Object>();
        answer.put("content", "Your last order went out");
        answer.put("sender", "O");
        answer.put("type", "text");
        answer.put("timestamp", yesterday.getTimeInMillis());
        // push() creates a new child key under the user's node. Row 0 is this answer although it
        // was written last, so the list is expected to order messages by timestamp.
        new Firebase(chat.getString(R.string.chat_store_url)).child("9812345670").push().setValue(answer);
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 3;
            }
        }));

        View first = row(list, 0);
        assertEquals("Your last order went out", text(first, R.id.message_text));
        // 14:30 shows as "02:30 PM" in 12-hour form. The row's date line uses "dd MMM" of
        // yesterday, and store rows have no tick view at all, so findViewById gives null.
        assertEquals("02:30 PM", text(first, R.id.message_time));
        assertEquals(new SimpleDateFormat("dd MMM").format(yesterday.getTime()), text(first, R.id.date_line));
        assertEquals(null, first.findViewById(R.id.user_reply_status));

        View second = row(list, 1);
        assertEquals("Two kilos of onions", text(second, R.id.message_text));
        // The first text of today shows a date line because the day changes from the row above;
        // the second text shares its day, so its line is GONE.
        assertEquals(View.VISIBLE, second.findViewById(R.id.date_line).getVisibility());
        // A single tick marks a text that is sent but not yet read.
        assertTick(second, R.drawable.ic_single_tick);
        View third = row(list, 2);
        assertEquals("And a dozen eggs", text(third, R.id.message_text));
        assertEquals(View.GONE, third.findViewById(R.id.date_line).getVisibility());
        assertTick(third, R.drawable.ic_single_tick);

        // The store marks the first text read.
        String key = ((FBChatMessage) list.getAdapter().getItem(1)).msgID;
        new Firebase(chat.getString(R.string.chat_store_url)).child("9812345670").child(key).child("read")
                .setValue(System.currentTimeMillis());
        // The Firebase client delivers on its own thread, so the sleep gives it time before the
        // looper is polled; the tick check below then decides.
        Thread.sleep(200);
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((FBChatMessage) list.getAdapter().getItem(1)).read != 0;
            }
        });
        // Only the text that was marked read turns to a double tick.
        assertTick(row(list, 1), R.drawable.ic_double_tick);
        assertTick(row(list, 2), R.drawable.ic_single_tick);
    }

    @Test
    public void extrasSetTheLocationBarAndOpenTheCatalogueAndTheOrders() {
        Context context = RuntimeEnvironment.getApplication();
        AppRun.signUp("9812345671");
        // As the splash sends a user whose locality is being looked up.
        Intent fromSplash = new Intent(context, FireBaseChatActivity.class)
                .putExtra("in.fenlarex.app.LOCATION_FETCH_MODE", 1);
        // Fetch mode 1 makes the bar say "DETECTING LOCATION" until a locality is set. shopIn then
        // sets one, and the bar shows "locality, city".
        FireBaseChatActivity chat = Robolectric.buildActivity(FireBaseChatActivity.class, fromSplash).setup().get();
        TextView locationBar = (TextView) chat.findViewById(R.id.locationBar);
        assertEquals("DETECTING LOCATION", locationBar.getText().toString());
        AppRun.shopIn("Powai", "Mumbai");
        assertEquals("Powai, Mumbai", locationBar.getText().toString());

        // As the cart sends a user back to add products.
        CartHelper.getInstance(context).addProductToCart(
                ProductHelper.getInstance(context).getProducts().get(0).getProductId(), 2);
        // ADD_PRODUCT opens the catalogue panel with the cart bar shown. One line of quantity 2
        // makes noOfCartItems read "2".
        Intent addProduct = new Intent(context, FireBaseChatActivity.class).putExtra("ADD_PRODUCT", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        chat = Robolectric.buildActivity(FireBaseChatActivity.class, addProduct).setup().get();
        assertTrue(panel(chat) instanceof CategoryFragment);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.sample_chat_fragment).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.cartView).getVisibility());
        assertEquals("2", ((TextView) chat.findViewById(R.id.noOfCartItems)).getText().toString());
        // Back closes the open panel rather than the screen, and advance(0) runs what that posted.
        chat.onBackPressed();
        AppRun.advance(0);
        assertEquals(View.GONE, chat.findViewById(R.id.sample_chat_fragment).getVisibility());

        // As the summary sends a user whose order was placed: the cart was emptied.
        CartHelper.getInstance(context).deleteCart();
        // ORDER_COMPLETED opens the reorder panel, and the emptied cart keeps the cart bar hidden.
        Intent orderCompleted = new Intent(context, FireBaseChatActivity.class).putExtra("ORDER_COMPLETED", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        chat = Robolectric.buildActivity(FireBaseChatActivity.class, orderCompleted).setup().get();
        assertTrue(panel(chat) instanceof ReorderFragment);
        assertEquals(View.GONE, chat.findViewById(R.id.cartView).getVisibility());
    }

    private static Fragment panel(FireBaseChatActivity chat) {
        // The panel is whichever fragment the activity put in the sample_chat_fragment container.
        return chat.getSupportFragmentManager().findFragmentById(R.id.sample_chat_fragment);
    }

    private static void send(Activity chat, String text, final int rows) throws Exception {
        ((EditText) chat.findViewById(R.id.chatText)).setText(text);
        chat.findViewById(R.id.sendButton).performClick();
        final ListView list = (ListView) chat.findViewById(R.id.chatList);
        // The send is written by the Firebase client on its own thread, so the sleep comes first;
        // then the adapter is polled until it holds the given number of rows.
        Thread.sleep(200);
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == rows;
            }
        }));
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate a fresh row, so rows off screen can be
        // checked too.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void assertTick(View row, int drawable) {
        ImageView tick = (ImageView) row.findViewById(R.id.user_reply_status);
        assertEquals(View.VISIBLE, tick.getVisibility());
        // The drawable's shadow records the resource it was loaded from, which tells the single
        // tick from the double tick.
        assertEquals(drawable, shadowOf(tick.getDrawable()).getCreatedFromResId());
    }
}
