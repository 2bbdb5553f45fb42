/*
 * Startup screen that prepares local data and then hands off to the next screen after a delay.
 * onCreate resets pending location values, decides whether the user counts as new, and calls
 * migrationHelper. That method either starts MigrationService, with MigrationResultReceiver
 * resuming through postMigration, or calls postMigration directly. postMigration starts loading
 * when online, or offers retry and call buttons when not. startLoading requests config and then
 * either shows a mandatory update dialog, or starts data requests, connects a GoogleApiClient for
 * last location and app indexing, and posts a delayed runnable that opens ProductTour,
 * FeedbackActivity or FireBaseChatActivity. fetchMode is written by startIntentService and
 * AddressResultReceiver and read only when that runnable fires.
 */
package in.fenlarex.app.activity;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import in.fenlarex.app.R;
import in.fenlarex.app.dialogue.MandatoryUpdateFragment;
import in.fenlarex.app.helper.AddressHelper;
import in.fenlarex.app.helper.CartHelper;
import in.fenlarex.app.helper.DBHelper;
import in.fenlarex.app.helper.DateChangeHelper;
import in.fenlarex.app.helper.FeedbackHelper;
import in.fenlarex.app.helper.LocationHelper;
import in.fenlarex.app.helper.MigrationDBHelper;
import in.fenlarex.app.helper.MixPanelAnalytics;
import in.fenlarex.app.helper.OrderHelper;
import in.fenlarex.app.helper.ProductHelper;
import in.fenlarex.app.model.Config;
import in.fenlarex.app.services.ConfigApiHandler;
import in.fenlarex.app.services.FeedbackApiHandler;
import in.fenlarex.app.services.MigrationService;
import in.fenlarex.app.services.ProductApiHandler;
import in.fenlarex.app.utilities.ConnectionDetector;
import in.fenlarex.app.utilities.FetchAddressIntentService;
import in.fenlarex.app.utilities.ProgressWheel;
import in.fenlarex.app.utilities.VerifyUser;

import io.fabric.sdk.android.Fabric;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SplashScreen extends
        Activity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    protected static final String ADDRESS_REQUESTED_KEY = "address-request-pending";
    protected static final String LOCATION_ADDRESS_KEY = "location-address";
    /**
     * Static and mutable. Once migrationHelper lowers it to 1000 ms, it keeps that value for later
     * SplashScreen instances in the same process.
     */
    private static int SPLASH_TIME_OUT = 4000;
    private static String TAG = "SPLASH";
    // Incoming URL
    static final Uri APP_URI = Uri.parse("android-app://in.instafresh.app/http/www.shop.example/");
    /**
     * WEB_URL and APP_URI make up the view Action that startLoading starts and onStop ends.
     */
    static final Uri WEB_URL = Uri.parse("http://www.shop.example/");
    private LocationHelper locationHelper;
    private String lastlocationPref;
    /**
     * Locality strings are split on this with a limit of 2, so only the first comma separates the
     * two parts.
     */
    private String delimiter = ",";
    private String lastSubLocation1Pref;
    private String lastSubLocation2Pref;
    private String lastlocationPrefCity;
    private ProductHelper productHelper;
    private ConnectionDetector connectionDetector;
    private OrderHelper orderHelper;
    private AddressHelper addressHelper;
    private DBHelper mydb;
    private Handler delayHandler;
    private MigrationResultReceiver migrationResultReceiver;
    private MigrationDBHelper migrationDBHelper;
    private ProgressWheel progressBar;
    private CartHelper cartHelper;
    private ImageView splashImage;
    private VerifyUser verifyUser;
    private Button retryButton;
    private Button callButton;
    private FeedbackHelper feedbackHelper;
    private Handler handler;
    /**
     * When true, the delayed handoff opens ProductTour instead of feedback or chat.
     */
    private boolean newUserMode = false;

    /**
     * Location Variables
     */
    protected GoogleApiClient mGoogleApiClient;
    protected Location mLastLocation;
    private AddressResultReceiver mResultReceiver;
    /**
     * Starts at the int default of 0. startIntentService sets it to 1 or 2, and a failed address
     * lookup puts it back to 0. Its value is passed to the chat screen.
     */
    private int fetchMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first, because productHelper is used just below.
        initialize();
        // Clear Notifications
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(110);

        // Reset the product fetch status
        productHelper.setSuccessStatus(ProductHelper.Status.START);
        Fabric.with(this, new Crashlytics());
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);
        verifyUser = new VerifyUser(this);
        // Pending sublocalities and city are cleared on every launch of the splash.
        verifyUser.setPendingSublocality2(null);
        verifyUser.setPendingSublocality1(null);
        verifyUser.setPendingCity("");
        progressBar = (ProgressWheel) findViewById(R.id.progressBarSplash);
        retryButton = (Button) findViewById(R.id.retryButton);
        callButton = (Button) findViewById(R.id.callButton);
        connectionDetector = new ConnectionDetector(this);
        delayHandler = new Handler();

        // If contact button is clicked
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String supportNo = getResources().getString(R.string.fenlarex_phone_no);
                String uri = "tel:" + supportNo.trim();
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                startActivity(intent);
            }
        });
        splashImage = (ImageView) findViewById(R.id.imgLogo);

        // matches("") holds only for an empty string. Having no pending mobile marks migration as
        // done and the user as new.
        if (verifyUser.getPendingMobile().matches("")) {
            verifyUser.setMigrationStatus(true);
            newUserMode = true;
        }
        // The user counts as new when migration is done and either login is missing. Example:
        // admin logged in but customer not gives true || false inside, then migration true &&
        // true, so newUserMode becomes true.
        if (verifyUser.getMigrationStatus() && (!verifyUser.isAdminLoggedIn() || !verifyUser.isCustomerLoggedIn())) {
            newUserMode = true;
        }
        // Initiate the migration
        migrationHelper();
    }


    /**
     * Runs the migration unless it is already done
     */
    private void migrationHelper() {
        // When migration is already done, loading continues at once. Otherwise the service runs
        // first and the handoff delay drops from 4000 to 1000 ms.
        if (verifyUser.getMigrationStatus()) {
            postMigration();
        } else {
            runMigration();
            SPLASH_TIME_OUT = 1000;
        }
    }

    /**
     * After successfull migration
     */
    private void postMigration() {

        // Init Mixed Panel
        MixPanelAnalytics.loginMixPanelAnalytics(this, verifyUser.getPendingMobile());
        // Offline, nothing loads. The retry button checks the connection again 1000 ms after each
        // click.
        if (connectionDetector.isConnectingToInternet()) {
            startLoading();
        } else {
            progressBar.setVisibility(View.GONE);
            retryButton.setVisibility(View.VISIBLE);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    retryButton.setText("CHECKING AGAIN...");
                    // Posted on delayHandler so that onDestroy can cancel a pending check.
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (connectionDetector.isConnectingToInternet()) {
                                retryButton.setVisibility(View.GONE);
                                callButton.setVisibility(View.GONE);
                                startLoading();
                            } else {
                                retryButton.setText(getString(R.string.no_internet_connection));
                            }
                        }
                    }, 1000);
                }
            });
            callButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        initialize();

        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.activateApp(this);
        // Check for Date Change
        DateChangeHelper.addDate(this);
    }

    /**
     * Migration Code
     */
    private void runMigration() {

        // A Handler created on the main thread makes onReceiveResult run there, so the receiver
        // can change views directly.
        migrationResultReceiver = new MigrationResultReceiver(new Handler());

        Intent intent = new Intent(this, MigrationService.class);
        intent.putExtra("in.fenlarex.app.RECEIVER", migrationResultReceiver);

        // Fall back to the pending mobile number
        if (verifyUser.getLoginMobile() == null) {
            // The pending mobile becomes the migration number only when no login mobile is stored.
            verifyUser.setLoginMobile(verifyUser.getPendingMobile());
        }
        intent.putExtra("MIGRATION_NUMBER", verifyUser.getLoginMobile());

        // Store Locality for Migration
        lastlocationPref = locationHelper.getSubLocality();
        lastlocationPrefCity = locationHelper.getCity();

        // A locality from the migration database takes priority over the sublocality kept by
        // locationHelper.
        String localityFromAddress = migrationDBHelper.getLocality();

        if (localityFromAddress == null) {
            if (lastlocationPref != null && !lastlocationPref.equals("") && lastlocationPrefCity != null && !lastlocationPrefCity.equals("")) {
                // With limit 2, "X, Y, Z" splits into "X" and " Y, Z". substring(1) drops the
                // space, so "Y, Z" is passed third and "X" fourth. A string with no comma is
                // passed whole as the third argument, with an empty fourth.
                String[] localityParts = lastlocationPref.split(delimiter, 2);
                if (localityParts.length == 2) {
                    // The city comes from locationHelper on this branch, and from
                    // migrationDBHelper on the database branch below.
                    locationHelper.setLocality(lastlocationPrefCity, "", localityParts[1].substring(1), localityParts[0]);
                } else if (localityParts.length == 1) {
                    locationHelper.setLocality(lastlocationPrefCity, "", localityParts[0], "");
                }
            }
        } else {
            String[] localityParts = localityFromAddress.split(delimiter, 2);
            if (localityParts.length == 2) {
                locationHelper.setLocality(migrationDBHelper.getCity(), "", localityParts[1].substring(1), localityParts[0]);
            } else if (localityParts.length == 1) {
                locationHelper.setLocality(migrationDBHelper.getCity(), "", localityParts[0], "");
            }
        }

        // The service starts only after the locality has been stored above.
        startService(intent);
    }


    /**
     * Update the config
     */
    private void updateConfig() {
        // Requested just before Config.mandatoryUpdateNeeded is checked.
        ConfigApiHandler.getConfig(getApplicationContext());
    }


    /**
     * Start Loading
     */
    private void startLoading() {

        // Update Config
        updateConfig();

        // if Mandatory Update
        if (Config.mandatoryUpdateNeeded(this)) {
            // Here no handoff runnable is posted, so the splash stays behind the update dialog.
            mandatoryUpdate();
        } else {
            startInitialRequests();
            progressBar.setVisibility(View.VISIBLE);
            // Created before the client connects, so the receiver exists by the time onConnected
            // calls startIntentService.
            mResultReceiver = new AddressResultReceiver(new Handler());
            buildGoogleApiClient();
            // Connecting is asynchronous. onConnected runs later and may start the address lookup.
            mGoogleApiClient.connect();
            String title = "Shop.example: Online Vegetable and Fruit Shopping in Powai,Andheri, Juhu, Mumbai";
            // Define a Action object
            Action viewAction = Action.newAction(
                    Action.TYPE_VIEW,
                    title,
                    WEB_URL,
                    APP_URI);
            // Paired with the end call in onStop, which runs only while the client is connected.
            AppIndex.AppIndexApi.start(mGoogleApiClient, viewAction);
            // Products are fetched only when a locality is already set. Feedback and the locality
            // list are always requested.
            if (locationHelper.isLocationSet()) {
                ProductApiHandler.getProductsByLocality(SplashScreen.this, null);
            }
            FeedbackApiHandler.getFeedBackOrder(SplashScreen.this, null);
            locationHelper.getSetLocalities(null);
            handler = new Handler();
            // Kept in a field so that onDestroy can remove this runnable if the screen closes
            // before the delay ends.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent i;
                    // New users get ProductTour with no extras. Others get feedback if some is
                    // pending, otherwise chat. fetchMode is read when the delay ends, so a
                    // location result that arrives later is not reflected in the extra.
                    if (newUserMode) {
                        i = new Intent(SplashScreen.this, ProductTour.class);
                        startActivity(i);
                    } else {
                        VerifyUser vf = new VerifyUser(getApplicationContext());
                        MixPanelAnalytics.initializeMixedPanelAnalytics(getApplicationContext(), vf.getCustomerUserName());
                        if (feedbackHelper.isFeedbackPending()) {
                            i = new Intent(SplashScreen.this, FeedbackActivity.class);
                        } else {
                            i = new Intent(SplashScreen.this, FireBaseChatActivity.class);
                        }
                        i.putExtra("MODE", "Splash");
                        i.putExtra("WELCOME", true);
                        i.putExtra("in.fenlarex.app.LOCATION_FETCH_MODE", fetchMode);
                        startActivity(i);
                    }
                    // Finishing the splash keeps back from returning to it.
                    finish();
                }
            }, SPLASH_TIME_OUT);


        }
    }

    /**
     * Pop up to update the App in case of mandatory update
     */
    public void mandatoryUpdate() {
        DialogFragment newFragment = new MandatoryUpdateFragment();
        newFragment.show(getFragmentManager(), "update");
    }

    /**
     * Builds a GoogleApiClient with the LocationServices and AppIndex APIs.
     */
    protected synchronized void buildGoogleApiClient() {
        // synchronized locks on the activity while the client is built with its callbacks, which
        // point back to this screen.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(AppIndex.API).build();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Today's date is saved under "day" in the "customer" preferences on every stop. For
        // example, the fifth of March is stored as "03/05".
        SharedPreferences prefs = getSharedPreferences("customer", MODE_PRIVATE);

        DateFormat dateFormat = new SimpleDateFormat("MM/dd");
        Date date = new Date();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("day", dateFormat.format(date));

        editor.commit();
        // Indexing is ended and the client disconnected only while it is connected. onDestroy
        // disconnects it in any state.
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                String title = "Shop.example: Online Vegetable and Fruit Shopping in Powai,Andheri, Juhu, Mumbai";
                // Define a Action object
                Action viewAction = Action.newAction(
                        Action.TYPE_VIEW,
                        title,
                        WEB_URL,
                        APP_URI);
                AppIndex.AppIndexApi.end(mGoogleApiClient, viewAction);
                mGoogleApiClient.disconnect();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Left before its delay ended, the splash opens no screen after it, and its client,
        // connected or still connecting, lets go of the activity.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // delayHandler is created in onCreate, so it needs no null check.
        delayHandler.removeCallbacksAndMessages(null);
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Gets the best and most recent location currently available,
        // which may be null in rare cases when a location is not available.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        // With no last location or no geocoder, no address lookup starts and fetchMode keeps its
        // current value.
        if (mLastLocation != null) {
            // Determine whether a geocoder is available.
            if (!Geocoder.isPresent()) {
                return;
            }
            startIntentService();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspended connection is simply reconnected.
        mGoogleApiClient.connect();
    }

    /**
     * On failure nothing is done, so no address lookup runs and fetchMode is left as it is.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Creates an intent, adds location data to it as an extra, and starts the intent service for
     * fetching an address.
     */
    protected void startIntentService() {
        // Create an intent for passing to the intent service responsible for fetching the address.
        Intent intent = new Intent(this, FetchAddressIntentService.class);

        // Pass the result receiver as an extra to the service.
        intent.putExtra("in.fenlarex.app.RECEIVER", mResultReceiver);

        // Pass the location data as an extra to the service.
        intent.putExtra("in.fenlarex.app.LOCATION_DATA_EXTRA", mLastLocation);

        // Mode 2 when a location is already set, otherwise mode 1
        if (locationHelper.isLocationSet()) {
            intent.putExtra("in.fenlarex.app.LOCATION_FETCH_MODE", 2);
            // The same mode is sent to the service and kept in fetchMode for the chat handoff.
            fetchMode = 2;
        } else {
            intent.putExtra("in.fenlarex.app.LOCATION_FETCH_MODE", 1);
            fetchMode = 1;
        }

        // Start the service.
        startService(intent);
    }

    /**
     * Stop the Migration
     */
    private void stopMigration() {
        // The retry button runs the migration again, and each run makes a new
        // MigrationResultReceiver. Setting the listener here replaces the one postMigration may
        // have set.
        progressBar.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
        callButton.setVisibility(View.VISIBLE);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressBar.setVisibility(View.VISIBLE);
                runMigration();
            }
        });

    }

    public void startInitialRequests() {
    }

    /**
     * Static, so any activity can use it. It borrows the window token from the focused view, or
     * from a new View when nothing has focus.
     */
    public static void hide_keyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Initialize Helpers
     */
    private void initialize() {
        // Each helper is a shared instance obtained with the application context, and the
        // instances are fetched again in onResume.
        productHelper = ProductHelper.getInstance(getApplicationContext());
        locationHelper = LocationHelper.getInstance(getApplicationContext());
        orderHelper = OrderHelper.getInstance(getApplicationContext());
        addressHelper = AddressHelper.getInstance(getApplicationContext());
        migrationDBHelper = MigrationDBHelper.getInstance(getApplicationContext());
        cartHelper = CartHelper.getInstance(getApplicationContext());
        feedbackHelper = FeedbackHelper.getInstance(getApplicationContext());
    }

    /**
     * Receiver for migration results
     */
    class MigrationResultReceiver extends ResultReceiver {
        public MigrationResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * Receives the migration result from MigrationService and updates the UI.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            // Codes: 1 means migration failed and offers retry. 2 means the old data could not be
            // carried over to the server, after which local contacts and orders are wiped before
            // continuing. 3 means success without wiping.
            // Other codes are ignored and leave the splash waiting.
            if (resultCode == 1) {
                stopMigration();
            } else if (resultCode == 2) {
                // Contacts and orders are wiped before postMigration, so loading continues without
                // the data that could not be carried over.
                addressHelper.deleteAllContact();
                orderHelper.deleteAllOrder();
                // Hidden because stopMigration may have shown these buttons after an earlier
                // failed attempt.
                retryButton.setVisibility(View.GONE);
                callButton.setVisibility(View.GONE);
                postMigration();
            } else if (resultCode == 3) {
                retryButton.setVisibility(View.GONE);
                callButton.setVisibility(View.GONE);
                postMigration();
            }
        }
    }

    /**
     * Receiver for data sent from FetchAddressIntentService.
     */
    class AddressResultReceiver extends ResultReceiver {

        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * A detection that ended without a locality is no longer "being detected": the chat started
         * later gets mode 0, the chat already shown is told.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Any other result code leaves fetchMode at the 1 or 2 that startIntentService set.
            if (resultCode == FetchAddressIntentService.FAILURE_RESULT) {
                fetchMode = 0;
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(new Intent(FetchAddressIntentService.LOCALITY_NOT_DETECTED));
            }
        }
    }

}
