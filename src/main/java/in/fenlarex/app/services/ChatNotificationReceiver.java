package in.fenlarex.app.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Last receiver of MyGcmListenerService's ordered chat broadcast: posts the chat notification
 * unless the chat screen, in front, has cancelled it.
 */
public class ChatNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (getResultCode() != Activity.RESULT_OK)
            return;
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(intent.getIntExtra("REQUEST_CODE", 55),
                (Notification) intent.getParcelableExtra("NOTIFICATION"));
    }
}
