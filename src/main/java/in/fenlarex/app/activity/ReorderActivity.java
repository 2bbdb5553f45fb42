/*
 * Lists the user's past orders from a local order store and refreshes that store from the server's
 * order history each time the screen is created. onCreate shows a refresh bar and starts the
 * history request; its callbacks hide the bar, write any new orders through OrderHelper
 * (refreshOrders), rebuild the list (resetAdapter) and show the empty-state view when the store
 * holds no orders. onResume also rebuilds the list from the store, so stored orders appear before
 * the request returns. The list shows three recent orders until the user taps the view-all button,
 * which switches to every stored order.
 */
package in.fenlarex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;

import in.fenlarex.app.R;
import in.fenlarex.app.adapter.ReorderListAdapter;
import in.fenlarex.app.constants.MixPanelConstants;
import in.fenlarex.app.helper.DateChangeHelper;
import in.fenlarex.app.helper.MixPanelAnalytics;
import in.fenlarex.app.helper.OrderHelper;
import in.fenlarex.app.helper.ProductHelper;
import in.fenlarex.app.services.OrderHistoryApiHandler;
import in.fenlarex.app.utilities.VolleyCallBackInterface;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReorderActivity extends AppCompatActivity {
    /**
     * Backing list handed to the current ReorderListAdapter; it is replaced, not edited, each time
     * the adapter is rebuilt.
     */
    private ArrayList<String> reorder;
    private ListView historyList;
    private OrderHelper orderHelper;
    private ReorderListAdapter reorderAdapter;
    private TextView viewAllOrders;
    /**
     * Once set by the view-all click, every later resetAdapter call, from onResume or the refresh
     * callback, keeps showing the full order list.
     */
    private boolean allOrderMode = false;
    private LinearLayout nopreviousOrders;
    private TextView refreshBar;
    private TextView shopNow;
    private ProductHelper productHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize();
        overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.final_checkout_actionbar);
        // The title and back button are looked up before setContentView, so they come from the
        // custom action bar layout set just above.
        TextView tv = (TextView) findViewById(R.id.title);
        tv.setText("My Orders");
        ImageView iv = (ImageView) findViewById(R.id.backButton);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                onBackPressed();
            }
        });
        setContentView(R.layout.activity_reorder);
        historyList = (ListView) findViewById(R.id.historyList);
        viewAllOrders = (TextView) findViewById(R.id.allOrderbutton);
        nopreviousOrders = (LinearLayout) findViewById(R.id.noPreviousOrder);
        refreshBar = (TextView) findViewById(R.id.refreshBar);
        // The bar stays visible until one of the history callbacks hides it.
        refreshBar.setVisibility(View.VISIBLE);
        shopNow = (TextView)findViewById(R.id.shopNow);
        setUpRefreshBar();
        JSONObject mixpanelEventParams=new JSONObject();
        MixPanelAnalytics.trackEvent(getApplicationContext(), MixPanelConstants.MixPanelEvent.in_reorder_screen,mixpanelEventParams);
    }

    private void setUpRefreshBar() {
        VolleyCallBackInterface volleyCallBackInterface=new VolleyCallBackInterface() {
            // A malformed response stops refreshOrders part-way; its exception is swallowed, so
            // orders written before the bad entry are still listed.
            @Override
            public void successCallback(Object response) {
                refreshBar.setVisibility(View.GONE);
                try {
                    refreshOrders((JSONArray) response);
                } catch ( JSONException |ParseException e) {
                }
                refreshBar.setVisibility(View.GONE);
                resetAdapter();
                setupNoOrderView();
            }

            // Failure leaves the list as onResume built it from the store; only the empty-state
            // check is repeated.
            @Override
            public void failureCallback(VolleyError error) {
                refreshBar.setVisibility(View.GONE);
                setupNoOrderView();
            }

            @Override
            public void otherCallback() {
                refreshBar.setVisibility(View.GONE);
                setupNoOrderView();
            }
        };
        OrderHistoryApiHandler.getOrderHistory(this, volleyCallBackInterface);
    }

    /**
     * Writes each order not yet stored as one row per product plus one header row with the order's
     * amounts, both keyed by the order code and the reformatted date. Any missing required field
     * or unreadable date throws and ends the walk, leaving earlier orders stored.
     */
    private void refreshOrders(JSONArray response) throws JSONException,ParseException {
        // Dates are read in the server's dash form and stored in the slash form, with the same
        // fields and seconds precision.
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        DateFormat dateFormatDjango = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for(int i=0; i<response.length(); i++) {
            JSONObject orderItem = response.getJSONObject(i);

            // Reset for each order, so an empty product code suppresses only that order's header.
            boolean addHeader = true;

            String orderNumber = orderItem.getString("code");
            // Orders already in the store are skipped whole, so a refresh never writes an order
            // twice.
            if(!orderHelper.isOrderPresent(orderNumber)) {
                String orderDate = orderItem.getString("date");
                // The server date, in local time, has its "T" made a space and is read up to its
                // seconds, so "2020-05-01T14:30:05.123" is read as "2020-05-01 14:30:05". A date
                // that does not read so throws a ParseException and stops the loop for all later
                // orders.
                String dateStop = orderDate.replace("T", " ");
                Date orderdateFormated = dateFormatDjango.parse(dateStop);
                // A null or missing coupon stays null, and a null or missing discount or delivery
                // charge is stored as "0.00"; the total cost has no default and its absence
                // throws.
                String coupon=null;
                String discountAmt="0.00";
                String deliveryAmt="0.00";
                String payableAmt=null;
                if (!orderItem.isNull("coupon")) {
                     coupon = orderItem.getString("coupon");
                }
                if (!orderItem.isNull("discount")) {
                     discountAmt = orderItem.getString("discount");
                }
                try {
                    if (!orderItem.isNull("delivery_charges")) {
                        deliveryAmt = orderItem.getString("delivery_charges");
                    }
                }
               catch (JSONException e ){
                }
                 payableAmt = orderItem.getString("total_cost");

                JSONArray orderProducts = orderItem.getJSONArray("ordered_products");

                // Each product is written as soon as it is read, so rows stored before a failure
                // or an empty code remain.
                for(int j=0;j<orderProducts.length(); j++) {
                    JSONObject orderProduct = orderProducts.getJSONObject(j);
                    String productCode = orderProduct.getString("code");
                    // An empty product code ends this order's product loop and leaves the order
                    // without a header row.
                    if(productCode.equals(""))
                    {
                        addHeader = false;
                        break;
                    }
                    String productName = orderProduct.getString("name");
                    int productCount = orderProduct.getInt("number");
                    String productUnitPrice = orderProduct.getString("price");  //actual price of product itself
                    String productUnitQuantity = orderProduct.getString("stepper_quantity");
                    String productUnit = orderProduct.getString("display_unit");
                    orderHelper.insertOrder(orderNumber,productCode,dateFormat.format(orderdateFormated),productName,"",productUnitPrice,productUnitQuantity,String.valueOf(productCount),productUnit);
                }

                if (addHeader) {
                    orderHelper.insertOrderHeader(orderNumber,dateFormat.format(orderdateFormated),discountAmt,payableAmt,coupon,deliveryAmt);
                }
            }
        }
    }
    /**
     * Shows the empty-state view only when the store holds no orders; its shop button opens the
     * chat screen at its product-adding step and closes this one.
     */
    private void setupNoOrderView() {
        if (orderHelper.getOrderCount() == 0) {
            nopreviousOrders.setVisibility(View.VISIBLE);

            shopNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ReorderActivity.this, FireBaseChatActivity.class);
                    intent.putExtra(MainActivity.ACTION_MESSAGE, "navigation");
                    // CLEAR_TOP removes activities above an existing chat screen in the back
                    // stack, and finish() removes this screen as well.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("ADD_PRODUCT", true);
                    startActivity(intent);
                    finish();
                }
            });
        }
    }
    /**
     * Runs after onCreate too, so the stored orders fill the list before the history request
     * answers.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initialize();
        resetAdapter();
        DateChangeHelper.checkDateChange(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * The settings item is consumed with no action; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The reverse slide is applied after the back press has finished the activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Builds a new adapter each call instead of updating the old one.
     */
    public void resetAdapter() {
        if(allOrderMode) {
            reorder = orderHelper.getOrders();
            reorderAdapter = new ReorderListAdapter(this,reorder);
            historyList.setAdapter(reorderAdapter);
            viewAllOrders.setVisibility(View.GONE);
        }
        else {
            ArrayList<String> lastOrders =  orderHelper.getLast4Orders();
            // The fourth entry only tells whether more orders exist; with four returned the button
            // shows and three rows are listed, with three or fewer the button stays hidden.
            if(lastOrders.size()>3) {
                viewAllOrders.setVisibility(View.VISIBLE);
                // Switching to the full list here also sets allOrderMode, so the choice survives
                // later rebuilds.
                viewAllOrders.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        reorder  = orderHelper.getOrders();
                        reorderAdapter = new ReorderListAdapter(ReorderActivity.this,reorder);
                        historyList.setAdapter(reorderAdapter);
                        viewAllOrders.setVisibility(View.GONE);
                        allOrderMode = true;
                    }
                });
                // Drops the fourth entry so that exactly three rows are shown.
                lastOrders.remove(3);
            }
            else {
                viewAllOrders.setVisibility(View.GONE);
            }
            reorder = lastOrders;
            reorderAdapter = new ReorderListAdapter(this, reorder);
            historyList.setAdapter(reorderAdapter);

        }

    }

    /**
     * Both helpers come from getInstance with the application context, so the screen uses the same
     * store across calls and recreations.
     */
    private void initialize() {
        productHelper = ProductHelper.getInstance(getApplicationContext());
        orderHelper = OrderHelper.getInstance(getApplicationContext());
    }
}
