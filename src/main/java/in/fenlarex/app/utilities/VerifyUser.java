package in.fenlarex.app.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * The signed-in user and the state of phone verification, kept in the "Verification_Pref"
 * preferences file (cleared on logout, see BaseActivity). Every read goes to the file, so two
 * instances always agree.
 */
public class VerifyUser {

    private static final String PREFS_NAME = "Verification_Pref";

    private static final String PENDING_MOBILE = "pendingMobile";
    private static final String LOGIN_MOBILE = "loginMobile";
    private static final String MIGRATION_STATUS = "migrationStatus";
    private static final String ADMIN_AUTH_TOKEN = "adminAuthToken";
    private static final String CUSTOMER_AUTH_TOKEN = "customerAuthToken";
    private static final String CUSTOMER_USER_NAME = "customerUserName";
    private static final String PENDING_SUBLOCALITY1 = "pendingSublocality1";
    private static final String PENDING_SUBLOCALITY2 = "pendingSublocality2";
    private static final String PENDING_CITY = "pendingCity";
    private static final String VERIFICATION_CODE = "verificationCode";
    private static final String VERIFIED_NUMBERS = "verifiedNumbers";

    private static final Random random = new Random();

    private SharedPreferences preferences;

    public VerifyUser(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void putString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * The number the user signed up with; "" when there is no user yet.
     */
    public String getPendingMobile() {
        return preferences.getString(PENDING_MOBILE, "");
    }

    public void setPendingMobile(String mobile) {
        putString(PENDING_MOBILE, mobile);
    }

    /**
     * The number the user is logged in with; null when unset.
     */
    public String getLoginMobile() {
        return preferences.getString(LOGIN_MOBILE, null);
    }

    public void setLoginMobile(String mobile) {
        putString(LOGIN_MOBILE, mobile);
    }

    /**
     * Whether the move of the old app's data to the new backend is done.
     */
    public boolean getMigrationStatus() {
        return preferences.getBoolean(MIGRATION_STATUS, false);
    }

    public void setMigrationStatus(boolean status) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(MIGRATION_STATUS, status);
        editor.commit();
    }

    public String getAdminAuthToken() {
        return preferences.getString(ADMIN_AUTH_TOKEN, null);
    }

    public void setAdminAuthToken(String token) {
        putString(ADMIN_AUTH_TOKEN, token);
    }

    public boolean isAdminLoggedIn() {
        return getAdminAuthToken() != null;
    }

    public String getCustomerAuthToken() {
        return preferences.getString(CUSTOMER_AUTH_TOKEN, null);
    }

    public void setCustomerAuthToken(String token) {
        putString(CUSTOMER_AUTH_TOKEN, token);
    }

    public boolean isCustomerLoggedIn() {
        return getCustomerAuthToken() != null;
    }

    /**
     * The customer's user name on the backend, which is the mobile number.
     */
    public String getCustomerUserName() {
        return preferences.getString(CUSTOMER_USER_NAME, null);
    }

    public void setCustomerUserName(String userName) {
        putString(CUSTOMER_USER_NAME, userName);
    }

    public void setPendingSublocality1(String sublocality1) {
        putString(PENDING_SUBLOCALITY1, sublocality1);
    }

    public void setPendingSublocality2(String sublocality2) {
        putString(PENDING_SUBLOCALITY2, sublocality2);
    }

    public void setPendingCity(String city) {
        putString(PENDING_CITY, city);
    }

    /**
     * The current 4-digit verification code. A code is made the first time one is asked for, and
     * stays until setVerificationCode() replaces it.
     */
    public String getVerificationCode() {
        String code = preferences.getString(VERIFICATION_CODE, null);
        if (code == null) {
            setVerificationCode();
            code = preferences.getString(VERIFICATION_CODE, null);
        }
        return code;
    }

    /**
     * Replaces the verification code with a new random 4-digit one, so an earlier code no
     * longer matches.
     */
    public void setVerificationCode() {
        putString(VERIFICATION_CODE, String.valueOf(1000 + random.nextInt(9000)));
    }

    /**
     * Adds the number to those verified on this install; each stays verified until logout.
     */
    public void setVerifiedNumber(String mobile) {
        Set<String> numbers = new HashSet<String>(
                preferences.getStringSet(VERIFIED_NUMBERS, Collections.<String>emptySet()));
        numbers.add(mobile);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(VERIFIED_NUMBERS, numbers);
        editor.commit();
    }

    public boolean isMobileVerified(String mobile) {
        return preferences.getStringSet(VERIFIED_NUMBERS, Collections.<String>emptySet()).contains(mobile);
    }
}
