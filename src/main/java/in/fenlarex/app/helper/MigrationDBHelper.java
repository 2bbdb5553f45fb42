/*
 * Reads data from the local database that a migration step needs, and rewrites product ids in the
 * orders table. getLocality and getCity read the street and city of the contacts row with the
 * highest address_no, or return null when there are none. getProductIDs lists the distinct product
 * ids in orders. updateProductCode rewrites one id to another and calls OrderHelper for each
 * affected order. The singleton keeps the application context and one DBHelper.
 */
package in.fenlarex.app.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class MigrationDBHelper {

    private DBHelper dbHelper;
    private static MigrationDBHelper mInstance;
    private Context appContext;

    private MigrationDBHelper(Context context) {
        this.appContext = context.getApplicationContext();
        this.dbHelper = new DBHelper(this.appContext);
    }

    public static synchronized MigrationDBHelper getInstance(
            Context context) {

        if (mInstance == null) {
            mInstance = new MigrationDBHelper(context);
        }

        return mInstance;
    }

    public String getLocality() {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String locality = new String();

        // Only the contact with the highest address_no is read; getCity runs the same query.
        Cursor rs = db.rawQuery("select * from contacts order by address_no desc limit 1", null);
        rs.moveToFirst();
        int rowCount = rs.getCount();
        // On an empty table moveToFirst fails, and reading a column would throw, so the read is
        // guarded by the row count.
        if (rowCount >= 1)
            locality = rs.getString(rs.getColumnIndex("street"));
        if (!rs.isClosed()) {
            rs.close();
        }
        // The empty-string starting value is replaced by null, so callers see null rather than ""
        // when no contact exists.
        if (rowCount < 1)
            locality = null;
        return locality;
    }

    public String getCity() {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String city = new String();

        Cursor rs = db.rawQuery("select * from contacts order by address_no desc limit 1", null);
        rs.moveToFirst();
        int rowCount = rs.getCount();
        if (rowCount >= 1)
            city = rs.getString(rs.getColumnIndex("city"));
        if (!rs.isClosed()) {
            rs.close();
        }
        if (rowCount < 1)
            city = null;
        return city;
    }

    public ArrayList getProductIDs() {

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();

        ArrayList array_list = new ArrayList();

        // DISTINCT gives each product id once, even when it appears in many orders; the untyped
        // list holds Strings.
        Cursor res = db.rawQuery("select DISTINCT product_id from orders", null);
        res.moveToFirst();

        while (res.isAfterLast() == false) {

            array_list.add(res.getString(res.getColumnIndex("product_id")));
            res.moveToNext();
        }

        if (!res.isClosed()) {
            res.close();
        }

        return array_list;
    }

    public boolean updateProductCode(String magentoProductID , String djangoCode) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        // The matching rows are read before any update, and the loop walks these rows by count.
        Cursor res = db.rawQuery("select * from orders where product_id = ?", new String[]{magentoProductID});
        res.moveToFirst();
        OrderHelper orderHelper = OrderHelper.getInstance(appContext);

        // For each old row, the same order_no, date, name, sku, cost, quantity, count and unit are
        // written back with product_id replaced by djangoCode.
        for(int i=0;i<res.getCount();i++){

            ContentValues contentValues = new ContentValues();

            contentValues.put("order_no", res.getString(res.getColumnIndex("order_no")));
            contentValues.put("product_id", djangoCode);
            contentValues.put("date", res.getString(res.getColumnIndex("date")));
            contentValues.put("name", res.getString(res.getColumnIndex("name")));
            contentValues.put("sku", res.getString(res.getColumnIndex("sku")));
            contentValues.put("cost", res.getString(res.getColumnIndex("cost")));
            contentValues.put("quantity", res.getString(res.getColumnIndex("quantity")));
            contentValues.put("count", res.getString(res.getColumnIndex("count")));
            contentValues.put("unit", res.getString(res.getColumnIndex("unit")));

            // The update is limited to the current order and the old id; if an order has two rows
            // with the old id, the first pass rewrites both.
            String where = "order_no = ? AND product_id = ?";
            String[] whereArgs = {res.getString(res.getColumnIndex("order_no")),magentoProductID};

            db.update("orders", contentValues, where ,whereArgs);
            // Called with the old id after the row has been rewritten to the new one.
            orderHelper.deleteOrderProduct(res.getString(res.getColumnIndex("order_no")),magentoProductID);
            res.moveToNext();
        }
        if (!res.isClosed()) {
            res.close();
        }

        // Returns true once the loop finishes; the result does not depend on how many rows
        // changed.
        return true;
    }

}
