/*
 * Keeps orders in a local SQLite database reached through DBHelper: each line item is a row in
 * orders, each order's summary is a row in orders_header, and names with a save time go to the
 * pending and uploads tables. getInstance creates the one shared instance, which holds the
 * database helper. getOrder and updateHeader read rows into shared fields such as item count,
 * amounts, date and coupon. The small getters re-run one of those two reads and then return a
 * field. Amounts are stored as text and parsed to Float or Integer when read, and order outcomes
 * reach the rest of the app as local broadcasts.
 */
package in.fenlarex.app.helper;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import in.fenlarex.app.model.OrderHeader;
import in.fenlarex.app.model.Product;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class OrderHelper {

    /**
     * Null until the first getInstance call creates the shared instance.
     */
    private static OrderHelper mInstance;
    private DBHelper dbHelper;
    private Context appContext;

    /**
     * itemCount and orderAmountOLDHelper are filled by getOrder, the header fields below by
     * updateHeader; each holds values for the last order read and is overwritten by the next read.
     */
    private Integer itemCount;
    private Float orderAmountOLDHelper;
    private String orderDateHeader;
    private float orderTotalHeader, orderpayableHeader, orderDiscountHeader, orderDeliveryHeader;
    private String coupon;



    private OrderHelper(Context context){
        // The application context lives as long as the process, so the singleton does not hold on
        // to a short-lived component such as an activity.
        appContext = context.getApplicationContext();
        dbHelper = new DBHelper(appContext);
    }

    /**
     * Synchronized so two threads making the first call cannot each build an instance.
     */
    public static synchronized OrderHelper getInstance(Context context){
        // The first caller's application context is kept for the life of the singleton. Later
        // contexts are ignored.
        if (mInstance == null) {
            mInstance = new OrderHelper(context);
        }
        return mInstance;

    }

    //Send broadcast message to indicate order has not been placed.
    public void sendOrderFailBroadCast(Context context, String orderFailReason, String orderFailMessage, String transactionID) {
        // Receivers must register with LocalBroadcastManager for this action string; the broadcast
        // stays inside the app's process.
        Intent failIntent = new Intent("fenlarex_order_not_placed");
        failIntent.putExtra("orderFailMessage", orderFailMessage);
        failIntent.putExtra("orderFailReason", orderFailReason);
        failIntent.putExtra("transactionID", transactionID);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(failIntent);
    }

    //Send broadcast message to indicate order has been placed.
    public void sendOrderSuccessBroadCast(Context context, String orderSuccessReason, String orderSuccessMessage, String transactionID) {
        Intent successIntent = new Intent("fenlarex_order_placed_success");
        // The success intent puts its message and reason under the same extra keys as the failure
        // intent, orderFailMessage and orderFailReason, so receivers read both broadcasts with
        // those keys.
        successIntent.putExtra("orderFailMessage", orderSuccessMessage);
        successIntent.putExtra("orderFailReason", orderSuccessReason);
        successIntent.putExtra("transactionID", transactionID);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(successIntent);

    }

    //Inserts a line item for an order
    public boolean insertOrder(String order_no, String product_id, String date, String name, String sku, String cost, String quantity, String count, String unit) {
        // Every value is stored as text; getOrder later parses cost and quantity as Float and
        // count as Integer, so those strings must hold numbers.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("order_no", order_no);
        contentValues.put("product_id", product_id);
        contentValues.put("date", date);
        contentValues.put("name", name);
        contentValues.put("sku", sku);
        contentValues.put("cost", cost);
        contentValues.put("quantity", quantity);
        contentValues.put("count", count);
        contentValues.put("unit", unit);
        db.insert("orders", null, contentValues);
        return true;
    }

    //Inserts a new header for an order
    public boolean insertOrderHeader(String order_no, String date, String discount, String payable, String coupon, String delivery_charge) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("order_no", order_no);
        contentValues.put("date", date);
        contentValues.put("discount_amt", discount);
        contentValues.put("payable_amt", payable);
        contentValues.put("coupon", coupon);
        // updateHeader reads this column as the delivery charge and treats null as 0.
        contentValues.put("extra_3", delivery_charge); //Delivery charge
        // db.insert returns -1 when the row could not be written, so false means no header was
        // saved.
        return db.insert("orders_header", null, contentValues) != -1;
    }




    /**
     * @return List of all distinct order ids from the orders table, most recent first
     */
    public ArrayList getOrdersOLDHelper() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ArrayList array_list = new ArrayList();
        // An order has one row per line item, so DISTINCT turns an order with three items into one
        // id.
        Cursor res = db.rawQuery("select DISTINCT order_no from orders order by date desc", null);
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        res.moveToFirst();
        while (res.isAfterLast() == false) {
            array_list.add(res.getString(res.getColumnIndex("order_no")));
            res.moveToNext();
        }
        if (!res.isClosed())
            res.close();
        return array_list;
    }
    /**
     * @return List of all order ids. sorted by orderdate in descending so that most recent order appears first
     *
     */

    public ArrayList getOrders() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ArrayList array_list = new ArrayList();
        // Ids come from headers, so an order that has line items but no header row is not listed
        // here, unlike getOrdersOLDHelper.
        Cursor res = db.rawQuery("select order_no from orders_header order by date desc", null);
        res.moveToFirst();
        while (res.isAfterLast() == false) {
            array_list.add(res.getString(res.getColumnIndex("order_no")));
            res.moveToNext();
        }
        if (!res.isClosed())
            res.close();
        return array_list;
    }
    /**
     * @return List of last 4 order ids. sorted by orderdate in descending so that most recent order appears first
     *
     */
    public ArrayList getLast4Orders() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ArrayList array_list = new ArrayList();
        // With fewer than four headers the list is shorter, and it is empty when there are none.
        Cursor res = db.rawQuery("select order_no from orders_header order by date desc limit 4", null);
        res.moveToFirst();
        while (res.isAfterLast() == false) {
            array_list.add(res.getString(res.getColumnIndex("order_no")));
            res.moveToNext();
        }
        if (!res.isClosed())
            res.close();
        return array_list;
    }

    /**
     * @return how many lines items in a particular order
     */
    public int numberOfOrderItems(String order_no) {
        // The count is a side effect of getOrder; the returned list is thrown away.
        getOrder(order_no);
        return itemCount;
    }

    /**
     * @return always true
     */
    //deletes the order's line items and its header
    public boolean deleteOrder(String order) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Line items and header are both removed by the same order number; the deleted row counts
        // are ignored.
        db.delete("orders", "order_no = ? ", new String[]{order});
        db.delete("orders_header", "order_no = ? ", new String[]{order});

        return true;
    }

    /**
     * @return always true
     */
    public boolean deleteAllOrder() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A null where clause deletes every row in each table.
        db.delete("orders", null, null);
        db.delete("orders_header", null, null);
        return true;
    }

    /**
     * @return how many header rows were deleted
     */

    public Integer deleteAllOrderHeader() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.delete("orders_header", null, null);

    }
    /**
     * @return how many products deleted
     */
    //deletes the order combined with the particular product
    public Integer deleteOrderProduct(String order, String product) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Only line items are removed; the header row and its stored amounts stay unchanged.
        return db.delete("orders", "order_no = ? AND product_id = ?", new String[]{order, product});
    }

    //Reads the order date from the first line item of the order
    public String getOrderDateOLDHelper(String order_no) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The order must have at least one line item; on an empty cursor getString throws. With
        // several items, the date of the first row returned is used.
        Cursor res = db.rawQuery("select date from orders where order_no = ?", new String[]{order_no});
        res.moveToFirst();
        String date = res.getString(res.getColumnIndex("date"));
        if (!res.isClosed())
            res.close();
        return date;
    }

    public String getOrderDate(String order_no) {
        // Throws if the order has no header row, because updateHeader reads the first row
        // unchecked.
        updateHeader(order_no);
        return orderDateHeader;
    }

    /**
     * @return line items of the order; also updates the item count and the order amount
     */
    public ArrayList getOrder(String order_no) {
        ArrayList array_list = new ArrayList();

        //reset order amount count
        this.itemCount = 0;
        // Reset before reading so totals from an earlier call do not add into this order's totals.
        this.orderAmountOLDHelper = 0.0f;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor res = db.rawQuery("select * from orders where order_no = ?", new String[]{order_no});
        res.moveToFirst();
        while (res.isAfterLast() == false) {
            //make a new product object
            Product product = new Product();
            product.setProductId(res.getString(res.getColumnIndex("product_id")));
            product.setName(res.getString(res.getColumnIndex("name")));
            // Text that is not a number makes Float.valueOf throw NumberFormatException.
            product.setCost(Float.valueOf(res.getString(res.getColumnIndex("cost"))));
            product.setQuantity(Float.valueOf(res.getString(res.getColumnIndex("quantity"))));
            product.setSku(res.getString(res.getColumnIndex("sku")));
            product.setUnit(res.getString(res.getColumnIndex("unit")));
            // Count must be whole-number text; a value such as "2.0" throws NumberFormatException.
            product.setCount(Integer.valueOf(res.getString(res.getColumnIndex("count"))));
            array_list.add(product);
            itemCount++;
            // Amount is count times cost, for example 3 × 12.5 adds 37.5; quantity does not enter
            // the sum.
            this.orderAmountOLDHelper += product.getCount() * product.getCost();
            res.moveToNext();
        }
        if (!res.isClosed())
            res.close();
        return array_list;
    }

    public Float getOrderAmountOLDHelper(String order_no) {
        getOrder(order_no);
        return orderAmountOLDHelper;
    }

    public Float getOrderTotal(String order_no) {
        updateHeader(order_no);
        return orderTotalHeader;
    }

    public Float getOrderPayable(String order_no) {
        updateHeader(order_no);
        return orderpayableHeader;
    }

    public Float getOrderDiscount(String order_no) {
        updateHeader(order_no);
        return orderDiscountHeader;
    }

    public String getOrderCoupon(String order_no) {
        updateHeader(order_no);
        return coupon;
    }

    public float getOrderDelivery(String order_no) {
        updateHeader(order_no);
        return orderDeliveryHeader;
    }

    public int getOrderCount() {
        // Runs the full getOrders query just to count the headers.
        return getOrders().size();
    }


    /**
     * Reads order from the orders_header table into working memory
     *
     */

    public void updateHeader(String order_no) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // A header row for order_no must exist; otherwise moveToFirst returns false and the first
        // getString throws.
        Cursor res = db.rawQuery("select * from orders_header where order_no = ?", new String[]{order_no});
        res.moveToFirst();
        orderDateHeader = res.getString(res.getColumnIndex("date"));
        orderDiscountHeader = Float.valueOf(res.getString(res.getColumnIndex("discount_amt")));
        orderpayableHeader = Float.valueOf(res.getString(res.getColumnIndex("payable_amt")));
        coupon = res.getString(res.getColumnIndex("coupon"));
        // Null means no delivery charge was stored, so 0 is used.
        if (res.getString(res.getColumnIndex("extra_3")) == null) {
            orderDeliveryHeader = 0.0f;
        } else {
            orderDeliveryHeader = Float.valueOf(res.getString(res.getColumnIndex("extra_3")));
        }
        // Total is the amount before discount and without delivery, for example discount 20,
        // payable 130, delivery 30 gives 20 + 130 − 30 = 120.
        orderTotalHeader = orderDiscountHeader + orderpayableHeader - orderDeliveryHeader;
        if (!res.isClosed())
            res.close();
    }

    /**
     * @return returns a header object from the orders_header table
     */

    public OrderHeader getHeader(String order_no) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor res = db.rawQuery("select * from orders_header where order_no = ?", new String[]{order_no});
        res.moveToFirst();
        OrderHeader orderHeader = new OrderHeader();
        orderHeader.setOrder_no(order_no);
        orderHeader.setDiscount_amt(res.getString(res.getColumnIndex("discount_amt")));
        orderHeader.setPayable_amt(res.getString(res.getColumnIndex("payable_amt")));
        // Unlike updateHeader this total does not subtract delivery: discount 20 and payable 130
        // give "150.0". %.1f formats with the default locale, so the decimal mark can differ by
        // device.
        orderHeader.setTotal_amt(String.format("%.1f", Float.valueOf(res.getString(res.getColumnIndex("discount_amt"))) + Float.valueOf(res.getString(res.getColumnIndex("payable_amt")))));
        orderHeader.setCoupon(res.getString(res.getColumnIndex("coupon")));
        orderHeader.setOrder_date(res.getString(res.getColumnIndex("date")));
        if (!res.isClosed())
            res.close();
        return orderHeader;
    }

    /**
     * @return returns true, if header is present in orders_header table and false if not present
     */

    public boolean isOrderPresent(String order_no) {

        boolean okay = false;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor res = db.rawQuery("select * from orders_header where order_no = ?", new String[]{order_no});
        // getCount runs the query, so the cursor need not be moved to test for rows.
        if (res.getCount() > 0) okay = true;
        if (!res.isClosed())
            res.close();
        return okay;
    }

    /**
     * @return always true
     */

    public boolean insertPending(String name) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // The timestamp has one-second resolution and is taken from the device clock at insert
        // time.
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();
        contentValues.put("date", dateFormat.format(date));
        contentValues.put("name", name);
        db.insert("pending", null, contentValues);
        return true;
    }

    /**
     * @return map of pending names keyed by their insertion date
     */

    public Map getPending() {
        // Keys are the stored dates and the HashMap keeps no order; two rows saved in the same
        // second share a key, so the later row read overwrites the earlier one.
        Map pending = new HashMap();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor res = db.rawQuery("select * from pending", null);
        res.moveToFirst();
        while (res.isAfterLast() == false) {
            pending.put(res.getString(res.getColumnIndex("date")), res.getString(res.getColumnIndex("name")));
            res.moveToNext();
        }
        if (!res.isClosed())
            res.close();
        return pending;
    }

    /**
     * @return how many pending rows with the given name were deleted
     */
    public int removePending(String name) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Deletes every pending row with that name and returns how many went; 0 when none matched.
        return db.delete("pending", "name = ? ", new String[]{name});
    }

    /**
     * Writes a name with the current time to the uploads table, the same way insertPending writes
     * to pending, and returns true whatever db.insert reports.
     */
    public boolean insertUploads(String name) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();
        contentValues.put("date", dateFormat.format(date));
        contentValues.put("name", name);
        db.insert("uploads", null, contentValues);
        return true;
    }


    public Map getUploads() {
        // Keyed by date as in getPending, so uploads saved in the same second collapse to one
        // entry.
        Map uploads = new HashMap();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor res = db.rawQuery("select * from uploads", null);
        res.moveToFirst();
        while (res.isAfterLast() == false) {
            uploads.put(res.getString(res.getColumnIndex("date")), res.getString(res.getColumnIndex("name")));
            res.moveToNext();
        }
        if (!res.isClosed())
            res.close();
        return uploads;
    }


}
