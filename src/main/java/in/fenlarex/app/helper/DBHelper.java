/*
 * Defines the local SQLite schema as table and column name constants with their create statements,
 * and builds or upgrades the database through the SQLiteOpenHelper callbacks. The contacts table
 * holds addresses; orders holds per-product order lines and orders_header holds per-order totals.
 * The pending and uploads tables hold a date key with a name.
 */
package in.fenlarex.app.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

public class DBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME                 = "Address.db";
    public static final String CONTACTS_TABLE_NAME           = "contacts";
    public static final String CONTACTS_COLUMN_NUMBER        = "address_no";
    public static final String CONTACTS_COLUMN_NAME          = "name";
    public static final String CONTACTS_COLUMN_HOUSE         = "house";
    public static final String CONTACTS_COLUMN_STREET        = "street";
    public static final String CONTACTS_COLUMN_LANDMARK      = "landmark";
    public static final String CONTACTS_COLUMN_CITY          = "city";
    public static final String CONTACTS_COLUMN_PHONE         = "phone";
    public static final String ORDERS_TABLE_NAME             = "orders";
    public static final String ORDERS_COLUMN_DATE            = "date";
    public static final String ORDERS_COLUMN_QTY             = "quantity";
    public static final String ORDERS_PRODUCT_ID             = "product_id";
    public static final String ORDERS_COLUMN_SKU             = "sku";
    public static final String ORDERS_COLUMN_NAME            = "name";
    public static final String ORDERS_COLUMN_COUNT           = "count";
    public static final String ORDERS_COLUMN_UNIT            = "unit";
    public static final String ORDERS_COLUMN_COST            = "cost";
    public static final String ORDERS_ORDER_NUMBER           = "order_no";
    public static final String ORDERS_HEADER_TABLE_NAME      = "orders_header";
    public static final String ORDERS_HEADER_COLUMN_DATE     = "date";
    public static final String ORDERS_HEADER_COLUMN_DISCOUNT = "discount_amt";
    public static final String ORDERS_HEADER_COLUMN_PAYABLE  = "payable_amt";
    public static final String ORDERS_HEADER_COLUMN_COUPON   = "coupon";
    /**
     * Both the feedback and delivery constants name generic extra columns of orders_header; the
     * extra_4 to extra_6 columns have no constant.
     */
    public static final String ORDERS_HEADER_COLUMN_FEEDBACK = "extra_2";
    public static final String ORDERS_HEADER_COLUMN_DELIVERY = "extra_3";
    public static final String ORDERS_HEADER_ORDER_NUMBER    = "order_no";
    /**
     * Because address_no is an integer primary key, SQLite fills it in when an insert leaves it
     * out.
     */
    public static final String CONTACT_TABLE_DDL             = "create table contacts (address_no integer primary key, name text,house text,street text, landmark text,city text, phone text)";
    /**
     * An order line is unique per order number and product id; cost, quantity and count are stored
     * as text.
     */
    public static final String ORDER_PRODUCT_TABLE_DDL       = "create table orders (order_no integer NOT NULL, product_id text NOT NULL, date numeric, name text, sku text, cost text, quantity text, count text, unit text, PRIMARY KEY (order_no, product_id))";
    public static final String ORDER_PENDING_TABLE_DDL       = "create table pending (date numeric primary key, name text)";
    public static final String ORDER_UPLOAD_TABLE_DDL        = "create table uploads (date numeric primary key, name text)";
    public static final String ORDER_HEADER_TABLE_DDL        = "create table orders_header (order_no text primary key, date numeric, discount_amt text, payable_amt text, coupon text, extra_2 text, extra_3 text, extra_4 text, extra_5 text, extra_6 text)";
    private HashMap hp;
    private Integer orderCount;
    private Integer productCount;


    public DBHelper(Context context)
    {
        // The schema version is 3; changing it makes SQLiteOpenHelper call onUpgrade on databases
        // created at an older version.
        super(context, DATABASE_NAME, null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CONTACT_TABLE_DDL);
        db.execSQL(ORDER_PRODUCT_TABLE_DDL);
        db.execSQL(ORDER_UPLOAD_TABLE_DDL);
        db.execSQL(ORDER_HEADER_TABLE_DDL);
        db.execSQL(ORDER_PENDING_TABLE_DDL);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each version after oldVersion is applied in order: an upgrade from 1 to 3 creates
        // orders_header and then pending, and an upgrade from 2 to 3 creates only pending.
        for (int curVersion = oldVersion + 1; curVersion <= newVersion; curVersion++) {
            switch(curVersion) {
                case 2:
                    db.execSQL(ORDER_HEADER_TABLE_DDL);
                    break;
                case 3:
                    // Case 3 falls into default, which only breaks, so the step ends after the
                    // pending table is created.
                    db.execSQL(ORDER_PENDING_TABLE_DDL);
                default:
                    break;
            }
        }
    }

}
