/*
 * Tracks which orders still need feedback, using the extra_2 column of orders_header as a state
 * field. createFeedbackRequest moves an order from null to PENDING, and markFeedbackComplete moves
 * every PENDING order to COMPLETE. getFeedbackOrders reads the order numbers of at most two
 * pending orders, newest first. getPendingFeedbackHeaders and isFeedbackPending build on it. One
 * singleton owns the DBHelper that all these queries share.
 */
package in.fenlarex.app.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.fenlarex.app.model.OrderHeader;

import java.util.ArrayList;

public class FeedbackHelper {

    private Context appContext;
    private DBHelper dbHelper;
    private static FeedbackHelper mInstance;

    /**
     * Only the application context is kept, so the long-lived singleton holds no reference to an
     * Activity passed in.
     */
    private FeedbackHelper(Context context) {
        this.appContext = context.getApplicationContext();
        this.dbHelper = new DBHelper(this.appContext);
    }

    /**
     * Holds on to the application context of the first call for the life of the process; later
     * calls ignore their argument.
     */
    public static synchronized FeedbackHelper getInstance(
            Context context) {

        if (mInstance == null) {
            mInstance = new FeedbackHelper(context);
        }

        return mInstance;
    }

    // Get feedback pending orders

    public ArrayList<String> getFeedbackOrders() {
        ArrayList<String> orderList = new ArrayList<String>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // At most the two newest pending orders by the date column are returned, even if more are
        // pending.
        Cursor res = db.rawQuery("select * from orders_header where extra_2 = 'PENDING' order by date desc limit 2", null);
        // On an empty result moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty list comes back.
        res.moveToFirst();

        while (res.isAfterLast() == false) {
            String orderNumber = res.getString(res.getColumnIndex("order_no"));
            orderList.add(orderNumber);
            res.moveToNext();
        }

        if(!res.isClosed())
            res.close();
        return orderList;
    }

    public void markFeedbackComplete() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("extra_2", "COMPLETE");
        // Completes every pending order at once, including any beyond the two that
        // getFeedbackOrders returns.
        db.update("orders_header", contentValues, "extra_2 = 'PENDING' ", null);
    }

    public void createFeedbackRequest(String order_no){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("extra_2", "PENDING");
        // The "extra_2 is null" condition means an order already PENDING or COMPLETE is never
        // asked about again.
        db.update("orders_header", contentValues, "order_no = ? and extra_2 is null", new String[]{order_no});
    }

    public ArrayList<OrderHeader> getPendingFeedbackHeaders() {
        ArrayList<String> orderList = getFeedbackOrders();

        ArrayList<OrderHeader> orderHeaders = new ArrayList<OrderHeader>();

        for (int i = 0; i < orderList.size(); i++) {
            // Makes one OrderHelper.getHeader lookup per pending order, in the same newest-first
            // order.
            orderHeaders.add(OrderHelper.getInstance(appContext).getHeader(orderList.get(i)));
        }

        return orderHeaders;
    }

    public boolean isFeedbackPending() {
        if (getFeedbackOrders().size() > 0)
            return true;
        else
            return false;
    }
}
