package in.fenlarex.app.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import in.instafresh.app.R;

/**
 * Gets this install's push token from Play services and sends it to the backend, once: after the
 * backend has taken it, prefs NOTIFICATION.BACKEND is true (cleared again on logout).
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE).getBoolean("BACKEND", false))
            return;
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_sender_id),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            NotificationApiHandler.addGCMToken(getApplicationContext(), token);
        } catch (Exception e) {

        }
    }
}
