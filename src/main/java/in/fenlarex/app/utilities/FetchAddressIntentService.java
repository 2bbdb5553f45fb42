package in.fenlarex.app.utilities;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.TextUtils;

import in.fenlarex.app.helper.LocationHelper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Reverse-geocodes the Location extra. In fetch mode 1 (no locality stored yet) the address's
 * sublocality and city become the stored locality, which also loads that locality's products.
 * The receiver gets SUCCESS_RESULT with the sublocality, or FAILURE_RESULT with the reason.
 */
public class FetchAddressIntentService extends IntentService {

    public static final String RECEIVER = "in.fenlarex.app.RECEIVER";
    public static final String LOCATION_DATA_EXTRA = "in.fenlarex.app.LOCATION_DATA_EXTRA";
    public static final String LOCATION_FETCH_MODE = "in.fenlarex.app.LOCATION_FETCH_MODE";
    public static final String RESULT_DATA_KEY = "in.fenlarex.app.RESULT_DATA_KEY";
    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;
    public static final String LOCALITY_NOT_DETECTED = "fenlarex_locality_not_detected";

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final ResultReceiver receiver = intent.getParcelableExtra(RECEIVER);
        Location location = intent.getParcelableExtra(LOCATION_DATA_EXTRA);
        final int fetchMode = intent.getIntExtra(LOCATION_FETCH_MODE, 1);

        if (location == null) {
            deliverResult(receiver, FAILURE_RESULT, "No location data provided");
            return;
        }

        List<Address> addresses = null;
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException e) {
            deliverResult(receiver, FAILURE_RESULT, "Geocoder service not available");
            return;
        } catch (IllegalArgumentException e) {
            deliverResult(receiver, FAILURE_RESULT, "Invalid latitude or longitude");
            return;
        }

        if (addresses == null || addresses.isEmpty()) {
            deliverResult(receiver, FAILURE_RESULT, "No address found");
            return;
        }

        Address address = addresses.get(0);
        final String city = address.getLocality();
        final String subLocality = address.getSubLocality();
        // Only a real sublocality and city are stored; without them the locality stays unset and
        // is picked by hand.
        if (TextUtils.isEmpty(city) || TextUtils.isEmpty(subLocality)) {
            deliverResult(receiver, FAILURE_RESULT, "No locality found");
            return;
        }

        // LocationHelper and the product load it starts belong to the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fetchMode == 1) {
                    LocationHelper.getInstance(getApplicationContext()).setLocality(city, "", subLocality, "");
                }
                deliverResult(receiver, SUCCESS_RESULT, subLocality);
            }
        });
    }

    private void deliverResult(ResultReceiver receiver, int resultCode, String message) {
        if (receiver == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(RESULT_DATA_KEY, message);
        receiver.send(resultCode, bundle);
    }
}
