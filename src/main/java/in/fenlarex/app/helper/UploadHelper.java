/*
 * Records image uploads in an "uploads" SQLite table through one shared DBHelper. Each insert
 * stamps the name with the current local time to the second, and getUploads reads the whole table
 * back as a map from that timestamp to the name.
 */
package in.fenlarex.app.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UploadHelper {

    private Context appContext;

    private static UploadHelper mInstance;
    private DBHelper dbHelper;

    public static synchronized UploadHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance =
                    new UploadHelper(context);
        }
        return mInstance;
    }

    /**
     * Private, so getInstance is the only way to get an instance; the application context avoids
     * holding an Activity.
     */
    private UploadHelper(Context context) {
        appContext = context.getApplicationContext();
        dbHelper = new DBHelper(appContext);
    }

    public boolean insertUploads(String image_name) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // Uses the default locale and time zone, with one-second resolution.
        DateFormat simpleformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date now = new Date();
        String timing = simpleformat.format(now);
        contentValues.put("date",timing);
        contentValues.put("name", image_name);
        db.insert("uploads", null, contentValues);
        return true;
    }

    /**
     * Keyed by date, so two uploads stamped in the same second leave only the last one read.
     */
    public Map getUploads(){
        Map<String,String> uploads = new HashMap<String, String>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor res =  db.rawQuery("select * from uploads", null);
        // On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty map is returned.
        res.moveToFirst();
        while(res.isAfterLast() == false){
            uploads.put(res.getString(res.getColumnIndex("date")),res.getString(res.getColumnIndex("name")));
            res.moveToNext();
        }
        if (!res.isClosed())
            res.close();
        return uploads;
    }

}
