/*
 * Records today's month and day in the customer preferences, and restarts the app at the splash
 * screen when the stored day no longer matches today. The context passed to checkDateChange must
 * be an Activity, because that activity is finished.
 */
package in.fenlarex.app.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import in.fenlarex.app.activity.SplashScreen;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateChangeHelper {

    public static void checkDateChange(Context context) {

        SharedPreferences preferences = context.getSharedPreferences("customer", Context.MODE_PRIVATE);
        DateFormat dateFormat = new SimpleDateFormat("MM/dd");
        Date date = new Date();
        // When no day is stored, the default is today's string, so there is no restart; both
        // strings hold only digits and a slash, so matches compares them as plain text.
        if (!preferences.getString("day", dateFormat.format(date)).matches(dateFormat.format(date))) {
            Intent intent = new Intent(context, SplashScreen.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            ((Activity) context).finish();
        }
    }

    public static void addDate(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("customer", Context.MODE_PRIVATE);
        DateFormat dateFormat = new SimpleDateFormat("MM/dd");
        Date date = new Date();
        SharedPreferences.Editor editor = preferences.edit();
        // commit writes the day synchronously, so a check made right after this call sees today.
        editor.putString("day", dateFormat.format(date));
        editor.commit();
    }
}
