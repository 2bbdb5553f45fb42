/*
 * Lists past order numbers, each row showing the date, item count and payable total read from
 * OrderHelper. Tapping the row opens ReorderHistoryActivity for that order, while tapping the
 * inner linear_order layout starts a reorder. A reorder needs the locality catalogue in
 * ProductHelper: if it is not loaded, products are fetched behind a blocking progress dialog and
 * the reorder continues on success, and if it is loaded but empty, the user is offered a change of
 * locality. addProductToCart then refills the "cart" SharedPreferences from the order and opens
 * CheckoutActivity.
 */
package in.fenlarex.app.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;

import in.fenlarex.app.activity.CheckoutActivity;
import in.fenlarex.app.activity.LocationActivity;
import in.fenlarex.app.activity.ReorderActivity;
import in.fenlarex.app.activity.ReorderHistoryActivity;
import in.fenlarex.app.constants.MixPanelConstants;
import in.fenlarex.app.helper.DBHelper;
import in.fenlarex.app.helper.MixPanelAnalytics;
import in.fenlarex.app.helper.OrderHelper;
import in.fenlarex.app.helper.ProductHelper;
import in.fenlarex.app.model.Product;
import in.fenlarex.app.services.ProductApiHandler;
import in.fenlarex.app.utilities.VolleyCallBackInterface;
import in.instafresh.app.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ReorderListAdapter extends ArrayAdapter<String> {

    private Context context;
    private ArrayList<String> orders;
    private DBHelper mydb;

    /**
     * Set only in the linear_order click handler. addProductToCart reads it and is called only
     * from that handler, so it is always set by the time it is read.
     */
    private ProductHelper productHelper;

    public ReorderListAdapter(Context context, ArrayList<String> values) {
        super(context, R.layout.activity_reorderview, values);
        this.context = context;
        this.mydb = new DBHelper(context);
        this.orders = values;
    }

    @Override
    public int getCount() {
        // orders must be non-null here; getItem and getItemId guard against null but this does
        // not.
        return this.orders.size();
    }

    @Override
    public String getItem(int i) {
        return this.orders != null ? this.orders.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // The id is the order number's hashCode, so equal order strings share an id.
        return this.orders != null ? this.orders.get(i).hashCode() : 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        String order_no = this.orders.get(position);

        View productView = v;
        if (productView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            productView = inflater.inflate(R.layout.activity_reorderview, parent, false);
        }

        // Any exception while binding, including from OrderHelper, is printed and the row is
        // returned as far as it was filled.
        try {

            TextView date = (TextView) productView.findViewById(R.id.date);
            date.setText("Date: " + OrderHelper.getInstance(this.context.getApplicationContext()).getOrderDate(order_no));
            TextView order_number = (TextView) productView.findViewById(R.id.order_number);
            order_number.setText("Order No: " + order_no);
            TextView no_of_items = (TextView) productView.findViewById(R.id.no_of_items);
            no_of_items.setText(String.valueOf(OrderHelper.getInstance(this.context.getApplicationContext()).numberOfOrderItems(order_no) )+ " Items");
            TextView order_total = (TextView) productView.findViewById(R.id.order_total);
            order_total.setText("Rs. " + String.format("%.1f", OrderHelper.getInstance(this.context.getApplicationContext()).getOrderPayable(order_no)));

            // Listeners are reset on every bind, so a recycled row opens the order it now shows.
            productView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent historyIntent = new Intent(context,ReorderHistoryActivity.class);
                historyIntent.putExtra("order_no",order_no);
                context.startActivity(historyIntent);


            }
        });


        RelativeLayout linear_order = (RelativeLayout) productView.findViewById(R.id.linear_order);
        // This child layout has its own click listener, so taps inside it start a reorder and do
        // not reach the row's history listener.
        linear_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    productHelper = ProductHelper.getInstance(context.getApplicationContext());

                    // There are three outcomes: catalogue loaded with products goes straight to
                    // the reorder, loaded but empty offers a locality change, and not loaded
                    // fetches first.
                    if (productHelper.isProductsLoaded()) {

                        if (productHelper.isProductsEmpty()) {

                            try {
                                JSONObject mixpanelEventParams = new JSONObject();
                                // An analytics failure is ignored so the locality dialog still
                                // shows.
                                MixPanelAnalytics.trackEvent(context.getApplicationContext(), MixPanelConstants.MixPanelEvent.no_product_in_locality_reorderhistory, mixpanelEventParams);
                            } catch(Exception e) {
                                // Do nothing
                            }

                            new AlertDialogWrapper.Builder(context)
                                    .setTitle("Change Locality")
                                    .setMessage("No products available in your currently selected locality")
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setPositiveButton("Change locality", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int i) {
                                            JSONObject mixpanelEventParams = new JSONObject();
                                            MixPanelAnalytics.trackEvent(context.getApplicationContext(), MixPanelConstants.MixPanelEvent.clicked_reorder_button, mixpanelEventParams);
                                            dialog.dismiss();
                                            Intent intent = new Intent(context, LocationActivity.class);
                                            context.startActivity(intent);
                                        }
                                    })
                                    .show();

                        } else {
                            JSONObject mixpanelEventParams = new JSONObject();
                            MixPanelAnalytics.trackEvent(context.getApplicationContext(), MixPanelConstants.MixPanelEvent.clicked_reorder_button, mixpanelEventParams);
                            addProductToCart(order_no);
                        }
                    } else {

                        // Not cancelable, so only the API callbacks close it, and each of the
                        // three callbacks dismisses it.
                        final MaterialDialog progressD = new MaterialDialog.Builder(context)
                                .title("Getting currently available items")
                                .content("Processing...")
                                .cancelable(false)
                                .progress(true, 0)
                                .progressIndeterminateStyle(false)
                                .show();

                        VolleyCallBackInterface volleyCallBackInterface = new VolleyCallBackInterface() {
                            @Override
                            public void successCallback(Object result) {
                                // The reorder runs only after the locality fetch reports success.
                                addProductToCart(order_no);
                                progressD.dismiss();
                            }

                            @Override
                            public void failureCallback(VolleyError result) {
                                // The context must be a ReorderActivity, or this cast throws
                                // ClassCastException when a fetch fails.
                                Snackbar snackbar = Snackbar
                                        .make(((ReorderActivity)context).findViewById(android.R.id.content), "Unable to reorder. Please check internet connection", Snackbar.LENGTH_SHORT);

                                View sbView = snackbar.getView();
                                sbView.setBackgroundColor(Color.RED);

                                // The text view id inside the design library's Snackbar layout,
                                // used here to make the message white on red.
                                TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                                textView.setTextColor(Color.WHITE);

                                snackbar.show();

                                progressD.dismiss();
                            }

                            @Override
                            public void otherCallback() {
                                progressD.dismiss();
                            }
                        };

                        ProductApiHandler.getProductsByLocality(context, volleyCallBackInterface);
                    }
                }
        });


        } catch(Exception e) {
            e.printStackTrace();
        }
            return productView;
        }

    /**
     * Replaces the whole cart with the given order's quantities, keyed by catalogue product id. It
     * then goes to checkout, through a confirmation dialog if some items are no longer in the
     * catalogue.
     */
    private void addProductToCart(String order_no) {

    ArrayList<Product> array_list = OrderHelper.getInstance(this.context.getApplicationContext()).getOrder(order_no);

    ArrayList<String> error_list = new ArrayList<String>();

    SharedPreferences prefs = this.context.getSharedPreferences(
            "cart",Context.MODE_PRIVATE);

    SharedPreferences.Editor editor = prefs.edit();

    try {
        // Clearing removes every key in the "cart" preferences, so a reorder replaces the current
        // cart rather than adding to it.
        editor.clear();
        editor.commit();
    } catch (Exception e) {
    }

    for (Product product : array_list) {

        // Each order line is looked up by its product id, and a missing entry adds its name to the
        // error list. For example, an order of 3 items with 1 delisted writes 2 cart entries and
        // lists 1 name.
        Product catalogueProduct = productHelper.getProductByCode(product.getProductId());

        if (catalogueProduct == null) {
            error_list.add(product.getName());
        } else {

            editor.putInt(catalogueProduct.getProductId(), product.getCount() );
            // commit writes synchronously, once for each product found.
            editor.commit();
        }
    }

    // The cart has already been rewritten at this point, so Cancel leaves the partly refilled cart
    // in place.
    if (error_list.size() > 0) {

        CharSequence[] charSequenceItems = error_list.toArray(new CharSequence[error_list.size()]);

        try {
            JSONObject mixpanelEventParams = new JSONObject();
            // The detail value is the list's toString, in the form "[name1, name2]".
            mixpanelEventParams.put("detail", error_list.toString());
            MixPanelAnalytics.trackEvent(context.getApplicationContext(), MixPanelConstants.MixPanelEvent.unavailable_item_in_reorder, mixpanelEventParams);
        } catch(Exception e) {
        }

        new MaterialDialog.Builder(context)
                .title(R.string.reorder_product_unavailable)
                .items(charSequenceItems)
                .positiveText("Continue to cart")
                .negativeText("Cancel")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        Intent checkoutIntent = new Intent(context,CheckoutActivity.class);
                        checkoutIntent.putExtra("Reorder",true);
                        checkoutIntent.putExtra("order_no",order_no);
                        context.startActivity(checkoutIntent);
                    }
                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                    }
                })
                .show();
    } else {

        // With every item found, checkout opens directly with the Reorder flag and the order
        // number.
        Intent checkoutIntent = new Intent(context,CheckoutActivity.class);
        checkoutIntent.putExtra("Reorder",true);
        checkoutIntent.putExtra("order_no",order_no);
        context.startActivity(checkoutIntent);
    }
}

    public List<String> getProductList() {
        return orders;
    }

    /**
     * Only swaps the list; the caller must call notifyDataSetChanged for the rows to redraw.
     */
    public void setProductList(ArrayList<String> orderList) {
        this.orders = orderList;
    }

    private void initialize() {

    }
}
