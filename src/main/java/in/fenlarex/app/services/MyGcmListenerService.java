/*
 * Turns incoming push messages into notifications or local actions, choosing the handler from the
 * message's "type" value. Chat, marketing and transactional types build a notification, and the
 * feedback type only hands the title to the feedback helper. Marketing and transactional
 * notifications share one builder setup and are posted directly under one fixed id, so a newer one
 * replaces the one still showing. The big-image variant is posted only after its picture
 * downloads. Chat notifications are not posted here but sent as an ordered broadcast inside the
 * app's own package.
 */
package in.fenlarex.app.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GcmListenerService;

import in.fenlarex.app.activity.FireBaseChatActivity;
import in.fenlarex.app.activity.SplashScreen;
import in.fenlarex.app.helper.FeedbackHelper;
import in.fenlarex.app.utilities.VolleyCallBackInterface;
import in.instafresh.app.R;

public class MyGcmListenerService extends GcmListenerService {
    private static final String TAG = "MyGcmListenerService";
    /**
     * Action string of the in-package ordered broadcast that carries a ready-built chat
     * notification; a receiver must register for exactly this string to get it.
     */
    public static final String ACTION_CHAT_NOTIFICATION = "in.instafresh.app.CHAT_NOTIFICATION";
    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Dispatch below uses exact, case-sensitive matches, so a missing type or one not listed
        // is dropped with no notification. The TRANSACTIONAL types reuse the marketing builders,
        // so for example TRANSACTIONAL-BIG shows the same expandable text layout as MARKETING-BIG.
        String type = data.getString("type");


        String allow_small = data.getString("allow_small");
        if (null == allow_small) {
        } else if (allow_small.equals("N")) {
        } else {
        }

        if (type == null) {
        } else if (type.equals("CHAT")) {
            // Chat messages pass no data on, so the chat notification always uses fixed wording.
            sendChatNotification();
        } else if (type.equals("MARKETING-SMALL")) {
            sendBasicNotification(data);
        } else if (type.equals("MARKETING-BIG")) {
            sendMarketingBigNotification(data);
        } else if (type.equals("MARKETING-BIG-IMAGE")) {
            sendMarketingImageNotification(data);
        } else if (type.equals("TRANSACTIONAL-SMALL")) {
            sendBasicNotification(data);
        } else if (type.equals("TRANSACTIONAL-BIG")) {
            sendMarketingBigNotification(data);
        } else if (type.equals("FEEDBACK")) {
            updateFeedbackRequest(data);
        }

    }

    /**
     * Needs only a title, and without one the message is ignored. Any exception from the helper is
     * caught, so a failed feedback record ends handling of this message without leaving this
     * method.
     */
    private void updateFeedbackRequest(Bundle data) {
        String title = data.getString("title");
        if(null == title)
            return;

        try {
            FeedbackHelper.getInstance(getApplicationContext()).createFeedbackRequest(title);
        }catch (Exception e) {

        }
    }

    /**
     * Posts a one-line notification, and both title and text are required or nothing is shown.
     */
    private void sendBasicNotification(Bundle data) {
        String title = data.getString("title");
        String text = data.getString("text");
        if(null == title || null == text) {
            return;
        }

        NotificationManager mNotificationManager =
                (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = getBuilder(title, text);

        // Id 110 is shared with the big-text and big-picture paths, so whichever of these arrives
        // last replaces the notification already on screen.
        try {
            // mId allows you to update the notification later on.
            mNotificationManager.notify(110, mBuilder.build());
        } catch (Exception e) {

        }
    }


    /**
     * Same as the basic path but adds an expanded view showing the text_more value, while the
     * collapsed view keeps the short text.
     */
    private void sendMarketingBigNotification(Bundle data) {
        String title = data.getString("title");
        String text = data.getString("text");
        String large_text = data.getString("text_more");
        if(null == title || null == text) {
            return;
        }

        NotificationManager mNotificationManager =
                (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = getBuilder(title, text);

        // The style wraps the builder, so building the style yields the builder's notification
        // with the expanded text added.
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle(mBuilder);
        // Moves events into the big view
        bigStyle.bigText(large_text);

        try {
            // mId allows you to update the notification later on.
            mNotificationManager.notify(110, bigStyle.build());
        } catch (Exception e) {

        }
    }

    /**
     * Requires title, text and a non-empty image_url. The notification is built now but posted
     * only from the download success callback, so a failed or other download result shows nothing.
     */
    private void sendMarketingImageNotification(final Bundle data) {

        String title = data.getString("title");
        String text = data.getString("text");
        String large_text = data.getString("text_more");
        String image_url = data.getString("image_url");
        if(null == title || null == text || null == image_url || image_url.equals("")) {
            return;
        }

        final NotificationManager mNotificationManager =
                (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Kept final so the anonymous callback can attach the picture to this same builder once
        // the download completes.
        final NotificationCompat.Builder mBuilder = getBuilder(title, text);

        VolleyCallBackInterface volleyCallBack = new VolleyCallBackInterface() {
            @Override
            public void successCallback(Object data) {
                NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle(mBuilder);
                // The callback's payload is cast to Bitmap, so the downloader must deliver a
                // Bitmap on success.
                bigStyle.bigPicture((Bitmap)data);
                try {
                    // mId allows you to update the notification later on.
                    mNotificationManager.notify(110, bigStyle.build());
                } catch (Exception e) {

                }
            }

            @Override
            public void failureCallback(VolleyError error) {

            }

            @Override
            public void otherCallback() {

            }

        };
        // Hands the URL and callback to the image downloader; this method returns before the
        // picture arrives.
        ImageDownloaderHandler.imageDownload(getApplicationContext(), image_url, volleyCallBack);

    }

    /**
     * Shared setup for marketing and transactional notifications: icons, title and text, a tap
     * that opens the splash screen, removal on tap, accent colour, LED, default sound and
     * vibration.
     */
    private NotificationCompat.Builder getBuilder(String title, String text) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(getNotificationIcon())
                        .setLargeIcon(getNotificationBigIcon())
                        .setContentTitle(title)
                        .setContentText(text);

        Intent splashIntent = new Intent(getApplicationContext(), SplashScreen.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification built here uses one
        // PendingIntent, which is updated each time rather than duplicated.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),0, splashIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setAutoCancel(true);
        mBuilder.setColor(Color.parseColor("#7BAA2F"));
        // The LED blinks green, 500 ms on and 500 ms off.
        mBuilder.setLights(Color.GREEN, 500, 500);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(alarmSound);
        // Android reads this as wait 500 ms, vibrate 500 ms, pause 500 ms, vibrate 500 ms.
        long[] pattern = {500,500,500,500};
        mBuilder.setVibrate(pattern);

        return mBuilder;
    }

    /**
     * Builds the chat notification with the same look as the shared builder, but a tap opens the
     * chat activity instead of the splash screen.
     */
    private void sendChatNotification() {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(getNotificationIcon())
                        .setLargeIcon(getNotificationBigIcon())
                        .setContentTitle("instafrsh")
                        .setContentText("New chat message");

        mBuilder.setAutoCancel(true);
        mBuilder.setColor(Color.parseColor("#7BAA2F"));
        mBuilder.setLights(Color.GREEN, 500, 500);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(alarmSound);
        long[] pattern = {500,500,500,500};
        mBuilder.setVibrate(pattern);
        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(getApplicationContext(), FireBaseChatActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        PendingIntent without_backstack
                = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(without_backstack);

        NotificationManager mNotificationManager =
                (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification is only built here; code 55 travels with it as the REQUEST_CODE extra
        // of the broadcast.
        Notification notification = mBuilder.build();
        // The notification is handed over through an ordered broadcast instead of being posted directly
        showBackgroundNotification(55, notification);
    }



    private static int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        if (useWhiteIcon) {

        }
        return useWhiteIcon ?  R.drawable.notification_small_modified : R.drawable.notification_small_modified;
    }

    /**
     * Decodes the launcher mipmap into a Bitmap for the large icon, and decodes it again on every
     * call.
     */
    private Bitmap getNotificationBigIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        int resId;
        if(useWhiteIcon) {
            resId = com.payu.payuui.R.mipmap.ic_launcher;
        } else {
            resId  = com.payu.payuui.R.mipmap.ic_launcher;
        }
        return BitmapFactory.decodeResource(getApplicationContext().getResources(), resId);
    }

    /**
     * Limits delivery to this app's own package and starts the ordered broadcast with RESULT_OK
     * and no initial data. Receivers then run one at a time in priority order, and each can read
     * or change that result before the next.
     */
    void showBackgroundNotification(int requestCode, Notification notification) {
        Intent i = new Intent(ACTION_CHAT_NOTIFICATION);
        i.setPackage(getPackageName());
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);
        sendOrderedBroadcast(i, null, null, null, Activity.RESULT_OK, null, null);
    }
}
