/*
 * Keeps the user's saved addresses as rows of the SQLite contacts table opened through DBHelper,
 * and remembers which address is the default billing one in a private SharedPreferences file. One
 * process-wide instance holds the application context and a single DBHelper, and every method
 * opens the database from that helper as it needs it. Rows are keyed by address_no, which
 * updateContact and deleteContact match on and which getAllAddresses copies into each Address id.
 * The billing choice is stored apart from the table, so deleting a row does not change the stored
 * billing id.
 */
package in.fenlarex.app.helper;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import in.fenlarex.app.model.Address;

import java.util.ArrayList;
import java.util.List;

public class AddressHelper {
    private static AddressHelper mInstance = null;
    private Context appContext;
    private DBHelper dbHelper;

    private AddressHelper(Context context) {
        // Only the application context is kept, so the long-lived singleton does not hold on to
        // whichever activity first asked for it.
        appContext = context.getApplicationContext();
        dbHelper = new DBHelper(appContext);
    }

    /**
     * Synchronized so two threads cannot each build an instance; the application context of the
     * first caller is kept for the life of the process.
     */
    public static synchronized AddressHelper getInstance(Context context){
        if(mInstance == null){
            mInstance = new AddressHelper(context);
        }
        return mInstance;
    }

    /**
     * address_no is left out, so SQLite assigns it because the column is an integer primary key;
     * the result of insert is not checked and callers always get true.
     */
    public boolean insertContact  (String name, String house, String street, String landmark, String city, String phone)
    {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", name);
        contentValues.put("house", house);
        contentValues.put("street", street);
        contentValues.put("landmark", landmark);
        contentValues.put("city", city);
        contentValues.put("phone", phone);
        db.insert("contacts", null, contentValues);
        return true;
    }

    /**
     * Same as insertContact but with the address_no chosen by the caller; returns false when the
     * insert fails, as it does for a duplicate id.
     */
    public boolean insertContactWithID  (String name, String house, String street, String landmark, String city, String phone, int id)
    {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", name);
        contentValues.put("house", house);
        contentValues.put("street", street);
        contentValues.put("landmark", landmark);
        contentValues.put("city", city);
        contentValues.put("phone", phone);
        contentValues.put(DBHelper.CONTACTS_COLUMN_NUMBER, id);
        return db.insert("contacts", null, contentValues) != -1;
    }

    /**
     * The cursor is returned open over every row and column; the caller owns it and must close it.
     */
    public Cursor getContactsData(){
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from contacts", null );
        return res;
    }

    public int numberOfContactRows(){
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        // queryNumEntries returns a long, which the cast narrows to int.
        int numRows = (int) DatabaseUtils.queryNumEntries(db, DBHelper.CONTACTS_TABLE_NAME);
        return numRows;
    }

    /**
     * Every column except address_no is overwritten for the row whose address_no equals id; true
     * comes back even when no row matches, and a null id throws when Integer.toString unboxes it.
     */
    public boolean updateContact (Integer id, String name, String house, String street, String landmark, String city, String phone)
    {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", name);
        contentValues.put("house", house);
        contentValues.put("street", street);
        contentValues.put("landmark", landmark);
        contentValues.put("city", city);
        contentValues.put("phone", phone);
        db.update("contacts", contentValues, "address_no = ? ", new String[] { Integer.toString(id) } );
        return true;
    }

    /**
     * The return value is the number of rows removed, which is 0 when no address has that number.
     */
    public Integer deleteContact (Integer id)
    {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        return db.delete("contacts",
                "address_no = ? ",
                new String[] { Integer.toString(id) });
    }

    /**
     * A null where clause deletes every row but keeps the table itself.
     */
    public void deleteAllContact ()
    {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.delete("contacts", null, null);
    }

    /**
     * Only the name column is collected, in query order; on an empty table moveToFirst fails,
     * isAfterLast is already true and the list comes back empty.
     */
    public ArrayList getAllContacts()
    {
        ArrayList array_list = new ArrayList();

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from contacts", null );
        res.moveToFirst();

        while(res.isAfterLast() == false){
            array_list.add(res.getString(res.getColumnIndex(DBHelper.CONTACTS_COLUMN_NAME)));
            res.moveToNext();
        }

        if (!res.isClosed()) {
            res.close();
        }

        return array_list;
    }

    public List<Address> getAllAddresses()
    {
        List<Address> addresses = new ArrayList<>();

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor rs =  db.rawQuery( "select * from contacts", null );
        rs.moveToFirst();

        // The loop runs getCount times from the first row, so an empty table skips it without
        // reading the cursor.
        for (int i = 0; i < rs.getCount(); i++) {
            Address a = new Address();
            a.setId(rs.getInt(rs.getColumnIndex(DBHelper.CONTACTS_COLUMN_NUMBER)));
            a.setName(rs.getString(rs.getColumnIndex(DBHelper.CONTACTS_COLUMN_NAME)));
            a.setHouse(rs.getString(rs.getColumnIndex(DBHelper.CONTACTS_COLUMN_HOUSE)));
            a.setStreet(rs.getString(rs.getColumnIndex(DBHelper.CONTACTS_COLUMN_STREET)));
            a.setLandmark(rs.getString(rs.getColumnIndex(DBHelper.CONTACTS_COLUMN_LANDMARK)));
            a.setCity(rs.getString(rs.getColumnIndex(DBHelper.CONTACTS_COLUMN_CITY)));
            a.setPhone(rs.getString(rs.getColumnIndex(DBHelper.CONTACTS_COLUMN_PHONE)));
            addresses.add(a);
            rs.moveToNext();
        }

        if (!rs.isClosed()) {
            rs.close();
        }

        return addresses;
    }

    public int getSelectedBillingAddress(){
        // Returns 0 when no billing address has been stored yet.
        int defaultBilling  =  this.appContext.getSharedPreferences("DEFAULT_BILLING_ADDRESS", Context.MODE_PRIVATE).getInt("DEFAULT_BILLING", 0);
        return defaultBilling;
    }

    public void setSelectedBillingAddress( int ID){
        SharedPreferences prefs = this.appContext.getSharedPreferences("DEFAULT_BILLING_ADDRESS", Context.MODE_PRIVATE);
        // commit writes synchronously, so the new id is on disk before this method returns.
        prefs.edit().putInt("DEFAULT_BILLING", ID).commit();
    }
}
