/*
 * Turns a server configuration JSON object into fields and stores them in the private
 * SharedPreferences file named by CONFIG_FILE. The stored values are then read back by static
 * readers, each of which supplies its own default when nothing is stored. The usual order is to
 * build an instance from the JSON, then call updateConfigSharedprefs, which writes all values only
 * when no date is stored yet or the incoming date is a later day. The static readers need no
 * instance and return whatever was last committed.
 */
package in.fenlarex.app.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config {
    private String configUpdateDate;
    private boolean smsVerificationOn;
    private boolean locationServicesOn;
    private boolean mandatoryUpdate;
    private int minimumVersion;
    private int minimumOrderAmount;
    private String deliveryStartTime;
    private String deliveryEndTime;
    private String deliveryStartTimeDisplay;
    private String deliveryEndTimeDisplay;
    private String deliveryStartTimeDisplayActual;
    private String deliveryEndTimeDisplayActual;
    /**
     * These empty-string initial values never survive, because the constructor either assigns
     * these fields or throws.
     */
    private String smsProvider = "";
    private String supportNumbers = "";
    private String welcomeMessage = "";
    private boolean payu;
    private boolean COD;
    private boolean paytm;
    private boolean transerv;

    private static final String CONFIG_FILE = "Config_File";

    /**
     * Every key is required: JSONObject's get methods throw JSONException when a key is missing or
     * its value cannot be converted, so one absent key aborts the whole construction.
     */
    public Config(JSONObject json) throws JSONException {
        this.configUpdateDate = json.getString("config_update_date");
        this.smsVerificationOn = json.getBoolean("config_sms_enabled");
        this.locationServicesOn = json.getBoolean("config_location_enabled");
        this.mandatoryUpdate = json.getBoolean("config_force_update");
        this.minimumVersion = json.getInt("config_app_version");
        this.minimumOrderAmount = json.getInt("config_minimum_order");
        this.deliveryStartTime = json.getString("config_start_delivery");
        this.deliveryEndTime = json.getString("config_end_delivery");
        this.deliveryStartTimeDisplay = json.getString("config_start_delivery_display");
        this.deliveryEndTimeDisplay = json.getString("config_end_delivery_display");
        this.deliveryStartTimeDisplayActual = json.getString("config_start_delivery_display_actual");
        this.deliveryEndTimeDisplayActual = json.getString("config_end_delivery_display_actual");
        this.smsProvider = json.getString("config_sms_provider");
        this.supportNumbers = json.getString("config_support_numbers");
        this.payu = json.getBoolean("config_payu");
        this.COD = json.getBoolean("config_COD");
        this.paytm = json.getBoolean("config_paytm");
        this.transerv = json.getBoolean("config_transerv");
        // The welcome array is kept as its JSON text, so ["Hi","Hello"] becomes the string
        // ["Hi","Hello"], and whoever reads config_welcome must parse it back into an array.
        JSONArray tempArray = json.getJSONArray("config_welcome");
        this.welcomeMessage = tempArray.toString();
    }



    /**
     * Both dates are parsed as yyyy-MM-dd, so this throws ParseException when either stored string
     * does not start with such a date. The comparison works at day granularity.
     */
    public void updateConfigSharedprefs(Context context) throws ParseException, JSONException {

        SharedPreferences preferences;
        Date date = new Date();
        String currentDateFormatted = new SimpleDateFormat("yyyy-MM-dd").format(date);

        preferences = context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE);

        // On first run there is no stored date, so the values are written without comparing.
        if (!preferences.contains("config_update_date")) {
            updateValues(preferences);
        }
        else {
            String prefConfigUpdateDate = preferences.getString("config_update_date", currentDateFormatted);

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date date1, date2;
            date1 = format.parse(this.configUpdateDate);
            date2 = format.parse(prefConfigUpdateDate);
            // The comparison is strict. A config dated one day after the stored one replaces it. A
            // config with the same date is ignored even if its other fields differ, and so is an
            // older one.
            if (date1.compareTo(date2) > 0) {
                updateValues(preferences);
            }
        }

    }

    /**
     * Writes every field under the same key the constructor read it from, so JSON names and
     * preference names stay identical. commit() writes synchronously, so readers called right
     * afterwards see the new values.
     */
    private void updateValues(SharedPreferences preferences) throws JSONException {

        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("config_update_date", configUpdateDate);
        edit.putBoolean("config_sms_enabled", smsVerificationOn);
        edit.putBoolean("config_location_enabled", locationServicesOn);
        edit.putBoolean("config_force_update", mandatoryUpdate);
        edit.putInt("config_app_version", minimumVersion);
        edit.putInt("config_minimum_order", minimumOrderAmount);
        edit.putString("config_start_delivery", deliveryStartTime);
        edit.putString("config_end_delivery", deliveryEndTime);
        edit.putString("config_start_delivery_display", deliveryStartTimeDisplay);
        edit.putString("config_end_delivery_display", deliveryEndTimeDisplay);
        edit.putString("config_start_delivery_display_actual", deliveryStartTimeDisplayActual);
        edit.putString("config_end_delivery_display_actual", deliveryEndTimeDisplayActual);
        edit.putString("config_sms_provider", smsProvider);
        edit.putString("config_support_numbers", supportNumbers);
        edit.putBoolean("config_payu", payu);
        edit.putBoolean("config_paytm", paytm);
        edit.putBoolean("config_COD", COD);
        edit.putBoolean("config_transerv", transerv);
        edit.putString("config_welcome", welcomeMessage);
        edit.commit();

    }

    /**
     * Returns true when no value has been stored yet.
     */
    public static boolean isSmsVerificationOn(Context context) {
        SharedPreferences preferences;
        preferences = context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE);
        boolean smsVerificationStatus = true;
        smsVerificationStatus = preferences.getBoolean("config_sms_enabled", true);
        return smsVerificationStatus;
    }

    public static boolean isLocationServicesOn(Context context) {
        SharedPreferences preferences;
        preferences = context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE);
        boolean locationServicesStatus = true;
        locationServicesStatus = preferences.getBoolean("config_location_enabled", true);
        return locationServicesStatus;
    }

    /**
     * Returns true only when three things hold: the stored force flag is true, the stored minimum
     * version is nonzero, and the installed versionCode is below that minimum. For example, with
     * the flag true and minimum 42, an installed version of 40 gives true, while 42 or higher
     * gives false.
     */
    public static boolean mandatoryUpdateNeeded(Context context) {
        SharedPreferences preferences;


        preferences = context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE);

        boolean locationServicesStatus = preferences.getBoolean("config_force_update", false);
        int prefMinimumVersion = preferences.getInt("config_app_version", 0);
        // A minimum of 0, whether stored or the default when absent, switches the forced update
        // off.
        if (prefMinimumVersion == 0) {
            locationServicesStatus = false;
        }

        if (locationServicesStatus) {
            try {
                int appCurrentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                if (appCurrentVersion >= prefMinimumVersion) {
                    locationServicesStatus = false;
                }
            } catch (PackageManager.NameNotFoundException e) {
                locationServicesStatus = false;
            }
        }


        return locationServicesStatus;
    }

    /**
     * Returns "M" before today's delivery window, "N" after it, and "O" inside it or when a stored
     * time cannot be parsed. With the default start of 03:00:00, the string "<today> 03:00:00" is
     * parsed in the zone looked up by the ID "IST". The date part comes from dateFormat, which
     * uses the device's default zone.
     */
    public static String deliveryTimeMessage(Context context) {
        SharedPreferences preferences;

        preferences = context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE);
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("IST"));
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String deliveryStartTime = preferences.getString("config_start_delivery", "03:00:00");
        String deliveryEndTime = preferences.getString("config_end_delivery", "16:00:00");

        Date currentDateTime = new Date();
        String dateCurrentString = dateFormat.format(currentDateTime);
        String deliverStartFormattedString = dateCurrentString + " " +  deliveryStartTime;
        String deliverEndFormattedString = dateCurrentString + " " +  deliveryEndTime;
        Date deliveryStartDateTime, deliveryEndDateTime;
        String timeMessage = "O";
        try {
            deliveryStartDateTime = dateTimeFormat.parse(deliverStartFormattedString);
            deliveryEndDateTime = dateTimeFormat.parse(deliverEndFormattedString);


            // Both comparisons are strict, so a moment exactly at the start or end time counts as
            // inside the window and yields "O".
            if (currentDateTime.compareTo(deliveryStartDateTime) < 0) {
                timeMessage = "M";
            } else if(currentDateTime.compareTo(deliveryEndDateTime) > 0) {
                timeMessage = "N";
            } else {
                timeMessage = "O";
            }
        } catch (ParseException e) {
        }
        return timeMessage;

    }

    /**
     * Returns 0 when nothing is stored, which means no minimum order applies.
     */
    public static int minimumOrderAmount(Context context) {
        SharedPreferences preferences;
        int minimumOrderAmount;

        preferences = context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE);

        minimumOrderAmount = preferences.getInt("config_minimum_order", 0);

        return minimumOrderAmount;
    }

    public static String deliveryStartDisplay(Context context) {
        SharedPreferences preferences;
        String deliveryStartDisplay;

        preferences = context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE);

        deliveryStartDisplay = preferences.getString("config_start_delivery_display", "08:30 AM");

        return deliveryStartDisplay;
    }

    /**
     * Falls back to "TEXTNATION" when no provider is stored.
     */
    public static String getSmsProvider(Context context) {
        SharedPreferences preferences;
        String smsProvider;

        preferences = context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE);

        smsProvider = preferences.getString("config_sms_provider", "TEXTNATION");

        return smsProvider;
    }
    public static String deliveryEndDisplay(Context context) {
        SharedPreferences preferences;
        String deliveryEndDisplay;

        preferences = context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE);

        deliveryEndDisplay = preferences.getString("config_end_delivery_display", "09:30 PM");

        return deliveryEndDisplay;
    }

    /**
     * The value is one comma-separated string, and the default has the same shape, so callers
     * split it themselves.
     */
    public static String getSupportNumbers(Context context) {
        SharedPreferences preferences;
        String support_numbers;

        preferences = context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE);

        support_numbers = preferences.getString("config_support_numbers", "5550100001,5550100002,5550100003");

        return support_numbers;
    }
    public static String deliveryStartDisplayActual(Context context) {
        SharedPreferences preferences;
        String deliveryStartDisplayActual;

        preferences = context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE);

        deliveryStartDisplayActual = preferences.getString("config_start_delivery_display_actual", "11:00 AM");

        return deliveryStartDisplayActual;
    }
    public static String deliveryEndDisplayActual(Context context) {
        SharedPreferences preferences;
        String deliveryEndDisplayActual;

        preferences = context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE);

        deliveryEndDisplayActual = preferences.getString("config_end_delivery_display_actual", "10:30 PM");

        return deliveryEndDisplayActual;
    }
    /**
     * Payment switches have different defaults when nothing is stored: payu and COD default to
     * true, paytm and transerv to false.
     */
    public static boolean isPayuActive(Context context) {
        SharedPreferences preferences;
        preferences = context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE);
        boolean payuActive = true;
        payuActive = preferences.getBoolean("config_payu", true);
        return payuActive;
    }
    public static boolean isPaytmActive(Context context) {
        SharedPreferences preferences;
        preferences = context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE);
        boolean paytmActive = true;
        paytmActive = preferences.getBoolean("config_paytm", false);
        return paytmActive;
    }
    public static boolean isCODActive(Context context) {
        SharedPreferences preferences;
        preferences = context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE);
        boolean CODactive = true;
        CODactive = preferences.getBoolean("config_COD", true);
        return CODactive;
    }
    public static boolean isTranservActive(Context context) {
        SharedPreferences preferences;
        preferences = context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE);
        boolean transervActive = false;
        transervActive = preferences.getBoolean("config_transerv", false);
        return transervActive;
    }
    /**
     * Returns an empty string when nothing is stored, or otherwise the JSON array text written
     * from the constructor.
     */
    public static String getWelcomeMessage(Context context) {
        SharedPreferences preferences;
        String welcome;

        preferences = context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE);

        welcome = preferences.getString("config_welcome", "");

        return welcome;
    }
}
