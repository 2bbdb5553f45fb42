/*
 * Shows the user's past orders from the local order database and brings that database up to date
 * from the server. onCreateView shows a refresh bar and requests the order history. On success,
 * refreshOrders copies orders that are not yet stored into the database through OrderHelper; then
 * resetAdapter rebuilds the list and setupNoOrderView shows an empty state if nothing is stored.
 * resetAdapter shows at most three orders until the all-orders button is pressed, after which
 * allOrderMode keeps the full list for later rebuilds. onResume redraws the list from stored
 * orders and checks for a change of date.
 */
package in.fenlarex.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;

import in.fenlarex.app.activity.FireBaseChatActivity;
import in.fenlarex.app.adapter.ReorderListFragmentAdapter;
import in.fenlarex.app.constants.MixPanelConstants;
import in.fenlarex.app.helper.DateChangeHelper;
import in.fenlarex.app.helper.MixPanelAnalytics;
import in.fenlarex.app.helper.OrderHelper;
import in.fenlarex.app.helper.ProductHelper;
import in.fenlarex.app.services.OrderHistoryApiHandler;
import in.fenlarex.app.utilities.VolleyCallBackInterface;
import in.instafresh.app.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReorderFragment extends Fragment {

    private ListView historyList;
    private OrderHelper orderHelper;
    private ReorderListFragmentAdapter reorderAdapter;
    private ArrayList<String> reorder;
    private RelativeLayout viewAllOrders;
    private LinearLayout nopreviousOrders;
    private TextView refreshBar, shopNow;

    /**
     * Starts false for each new fragment instance and is switched on only by the view-all click.
     * Once true, every resetAdapter call lists all stored orders.
     */
    private boolean allOrderMode = false;
    private ProductHelper productHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Ensure that orderHelper reference is initialized
        initialize();

        // Inflate the fragment_reorder layout
        View v = inflater.inflate(R.layout.fragment_reorder, container, false);

        // Initialise the views
        historyList = (ListView) v.findViewById(R.id.historyList);
        viewAllOrders = (RelativeLayout) v.findViewById(R.id.allOrderbutton);
        nopreviousOrders = (LinearLayout) v.findViewById(R.id.noPreviousOrder);
        refreshBar = (TextView) v.findViewById(R.id.refreshBar);
        refreshBar.setVisibility(View.VISIBLE);
        shopNow = (TextView) v.findViewById(R.id.shopNow);
        // The request starts only after all views have been found, because its callbacks use
        // refreshBar, historyList, viewAllOrders and nopreviousOrders.
        setUpRefreshBar();


        // Mixpanel event and properties
        JSONObject mixpanelEventParams = new JSONObject();
        // Each time the view is created, an in_reorder_screen event is tracked with an empty
        // property object.
        MixPanelAnalytics.trackEvent(getActivity(), MixPanelConstants.MixPanelEvent.in_reorder_screen,
                mixpanelEventParams);

        return v;
    }

    private void setUpRefreshBar()
    {
        VolleyCallBackInterface volleyCallBackInterface = new VolleyCallBackInterface() {
            @Override
            public void successCallback(Object result) {
                //hide loader
                refreshBar.setVisibility(View.GONE);
                // A JSONException or ParseException stops the import at the failing order, but
                // rows already inserted remain. The list is then rebuilt from whatever the
                // database holds.
                try {
                    refreshOrders((JSONArray) result);
                } catch (JSONException | ParseException e) {
                    //ignore
                }
                //hide loader
                refreshBar.setVisibility(View.GONE);
                resetAdapter();
                setupNoOrderView();
            }

            // On failure or any other outcome, nothing is imported and the list is left as it was.
            // Only the empty-state check runs.
            @Override
            public void failureCallback(VolleyError error) {
                //hide loader
                refreshBar.setVisibility(View.GONE);
                setupNoOrderView();
            }

            @Override
            public void otherCallback() {
                //hide loader
                refreshBar.setVisibility(View.GONE);
                setupNoOrderView();
            }
        };

        OrderHistoryApiHandler.getOrderHistory(getActivity(), volleyCallBackInterface);
    }
    /**
     * Each order's date is parsed from the server form yyyy-MM-dd HH:mm:ss and stored as
     * yyyy/MM/dd HH:mm:ss. Both formats use the default locale and time zone.
     */
    private void refreshOrders(JSONArray orderArray) throws JSONException, ParseException {
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        DateFormat dateFormatDjango = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String orderDate;
        JSONObject orderItem;
        JSONArray orderProducts;
        JSONObject orderProduct;
        for(int i=0; i<orderArray.length(); i++){
            boolean addHeader = true;
            orderItem = orderArray.getJSONObject(i);
            // order fields
            String orderNumber = orderItem.getString("code");
            // Orders whose code is already stored are skipped entirely, so repeated refreshes do
            // not add them twice.
            if(!orderHelper.isOrderPresent(orderNumber)) {
                orderDate = orderItem.getString("date");
                // As in ReorderActivity: a date that does not read throws a ParseException.
                String dateStop = orderDate.replace("T", " ");
                // DateFormat.parse stops after the seconds field and ignores any text that
                // follows, such as fractional seconds.
                Date orderdateFormated = dateFormatDjango.parse(dateStop);
                String coupon=null;
                // A JSON null coupon is kept as Java null and passed on to the header like that.
                if(orderItem.isNull("coupon")){
                    coupon = null;
                }else{
                    coupon = orderItem.getString("coupon");
                }
                String discountAmt = "0.00";
                String deliveryAmt = "0.00";
                // Discount and delivery charges default to "0.00" when the key is missing or holds
                // JSON null, since isNull is true in both cases. total_cost has no default, so a
                // missing value throws and ends the import.
                if(orderItem.isNull("discount")){
                    discountAmt = "0.00";
                }else{
                    discountAmt = orderItem.getString("discount");
                }
                try {
                    if (orderItem.isNull("delivery_charges")) {
                        deliveryAmt = "0.00";
                    } else {
                        deliveryAmt = orderItem.getString("delivery_charges");
                    }
                } catch (JSONException e) {
                    //ignore
                }
                String payableAmt = orderItem.getString("total_cost");

                orderProducts = orderItem.getJSONArray("ordered_products");
                // Each product becomes one order row that carries the order number and the
                // reformatted date.
                for(int j = 0; j < orderProducts.length(); j++){
                    orderProduct = orderProducts.getJSONObject(j);
                    String productCode = orderProduct.getString("code");
                    // An empty product code ends the scan of this order and suppresses its header.
                    // Products listed before it have already been inserted.
                    if(productCode.equals("")){
                        addHeader = false;
                        break;
                    }
                    String productName = orderProduct.getString("name");
                    int productCount = orderProduct.getInt("number");
                    String productUnitPrice = orderProduct.getString("price");
                    String productUnitQuantity = orderProduct.getString("stepper_quantity");
                    String productUnit = orderProduct.getString("display_unit");

                    orderHelper.insertOrder(orderNumber, productCode,
                            dateFormat.format(orderdateFormated), productName, "",
                            productUnitPrice, productUnitQuantity, String.valueOf(productCount), productUnit);
                }
                // The header is written after the order's products, and only when none of the
                // products had an empty code.
                if(addHeader) {
                    orderHelper.insertOrderHeader(orderNumber, dateFormat.format(orderdateFormated), discountAmt, payableAmt, coupon,
                            deliveryAmt);
                }
            }

        }
    }

    private void setupNoOrderView()
    {
        // This only makes the empty-state view visible, when no orders are stored; it does not
        // hide it otherwise. The shop-now click casts the host to FireBaseChatActivity, so the
        // fragment must sit in that activity.
        if(orderHelper.getOrderCount()==0)
        {
            nopreviousOrders.setVisibility(View.VISIBLE);
            shopNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((FireBaseChatActivity) getActivity()).shopNow();
                }
            });
        }
    }

    @Override
    public void onResume() {
        // Redraws the list from stored orders each time the fragment returns, without waiting for
        // server data. initialize runs again so the helpers are set on this path as well.
        super.onResume();

        // Ensure that orderHelper reference is initialized
        initialize();

        // Reset the list and check if date has changed
        resetAdapter();
        DateChangeHelper.checkDateChange(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without doing anything. Every other item goes to the
            // default handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * This method is called on appropriate code events to reset adapter.
     * Also used to set listeners for viewAllOrders. The first time leaves
     * this button visible, after clicking it, it is made invisible and the allOrderMode
     * is set to true so that all orders are shown from then on.
     * Also handles adapter to show limited number of orders, if more than 3 orders exist.
     * Otherwise it shows the existing number of upto three orders.
     */
    public void resetAdapter(){

        // Full mode: the list is rebuilt from every stored order and the button stays hidden.
        if (allOrderMode){
            reorder = orderHelper.getOrders();
            reorderAdapter = new ReorderListFragmentAdapter(getFragmentManager(),
                    getActivity(), reorder);
            historyList.setAdapter(reorderAdapter);
            viewAllOrders.setVisibility(View.GONE);
        }else {
            // Four orders are fetched so that the presence of a fourth proves there are more than
            // three. With four, the button is shown and index 3 is dropped, leaving three; with
            // two, both are shown and the button is hidden.
            ArrayList<String> lastOrders = orderHelper.getLast4Orders();
            if (lastOrders.size() > 3) {
                viewAllOrders.setVisibility(View.VISIBLE);
                // The click builds the full list itself and sets allOrderMode. Later calls from
                // onResume or the fetch callback therefore keep showing all orders.
                viewAllOrders.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reorder = orderHelper.getOrders();
                        reorderAdapter = new ReorderListFragmentAdapter(getFragmentManager(),
                                getActivity(), reorder);
                        historyList.setAdapter(reorderAdapter);
                        viewAllOrders.setVisibility(View.GONE);
                        allOrderMode = true;
                    }
                });
                lastOrders.remove(3);
            }else{
                viewAllOrders.setVisibility(View.GONE);
            }
            reorder = lastOrders;
            reorderAdapter = new ReorderListFragmentAdapter(getFragmentManager(),
                    getActivity(), reorder);
            historyList.setAdapter(reorderAdapter);
        }
    }

    /**
     * Used to initialize fields in the fragment.
     * Ensures that orderHelper reference is initialized
     */
    private void initialize(){
        // Both helpers come from getInstance with the activity. Since this runs in onCreateView
        // and onResume, the fields are set before the list or the fetch callback uses them.
        productHelper = ProductHelper.getInstance(getActivity());
        orderHelper = OrderHelper.getInstance(getActivity());
    }
}
