/*
 * Lists past order numbers in the chat screen; each row's date, item count and total come from
 * OrderHelper. A row tap swaps the chat panel to that order's detail. A tap on linear_order picks
 * one of three paths. With the catalogue loaded and empty, a dialog offers a locality change. With
 * it loaded and not empty, addProductToCart runs at once. With it not loaded, products are fetched
 * behind a blocking progress dialog first. addProductToCart rewrites the "cart" preferences,
 * refreshes the chat activity's cart and reports the items that could not be added.
 */
package in.fenlarex.app.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;

import in.fenlarex.app.activity.CheckoutActivity;
import in.fenlarex.app.activity.FireBaseChatActivity;
import in.fenlarex.app.activity.LocationActivity;
import in.fenlarex.app.constants.MixPanelConstants;
import in.fenlarex.app.fragments.ReorderHistoryFragment;
import in.fenlarex.app.helper.MixPanelAnalytics;
import in.fenlarex.app.helper.OrderHelper;
import in.fenlarex.app.helper.ProductHelper;
import in.fenlarex.app.model.Product;
import in.fenlarex.app.services.ProductApiHandler;
import in.fenlarex.app.utilities.VolleyCallBackInterface;
import in.instafresh.app.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Past orders inside the chat screen. Tapping a row opens that order's detail in the chat panel;
 * tapping linear_order rebuilds the cart from that order and refreshes the chat's cart.
 */
public class ReorderListFragmentAdapter extends ArrayAdapter<String> {

    /**
     * The chat activity's manager; order details replace whatever is in its sample_chat_fragment
     * container.
     */
    private FragmentManager fragmentManager;
    private FragmentActivity activity;
    /**
     * The same list handed to the superclass; getCount, getItem and getView read this field
     * directly.
     */
    private ArrayList<String> orders;
    /**
     * Assigned on every reorder tap and read by addProductToCart, so addProductToCart depends on a
     * tap having set it first.
     */
    private ProductHelper productHelper;

    /**
     * The activity must be a FireBaseChatActivity, because addProductToCart casts it to one to
     * refresh the cart.
     */
    public ReorderListFragmentAdapter(FragmentManager fragmentManager, FragmentActivity activity, ArrayList<String> values) {
        super(activity, R.layout.activity_reorderview, values);
        this.fragmentManager = fragmentManager;
        this.activity = activity;
        this.orders = values;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows rather than failing.
        return this.orders != null ? this.orders.size() : 0;
    }

    @Override
    public String getItem(int i) {
        return this.orders != null ? this.orders.get(i) : null;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        final String order_no = this.orders.get(position);

        // A recycled row is reused as is. Every text and both click listeners are set again below,
        // so nothing from the order it showed before survives.
        View orderView = v;
        if (orderView == null) {
            orderView = LayoutInflater.from(getContext()).inflate(R.layout.activity_reorderview, parent, false);
        }

        OrderHelper orderHelper = OrderHelper.getInstance(activity.getApplicationContext());
        TextView date = (TextView) orderView.findViewById(R.id.date);
        date.setText("Date: " + orderHelper.getOrderDate(order_no));
        TextView order_number = (TextView) orderView.findViewById(R.id.order_number);
        order_number.setText("Order No: " + order_no);
        TextView no_of_items = (TextView) orderView.findViewById(R.id.no_of_items);
        no_of_items.setText(String.valueOf(orderHelper.numberOfOrderItems(order_no)) + " Items");
        TextView order_total = (TextView) orderView.findViewById(R.id.order_total);
        // One decimal, formatted in the default locale, e.g. 120.0 shows as "Rs. 120.0"; some
        // locales use a comma as the separator.
        order_total.setText("Rs. " + String.format("%.1f", orderHelper.getOrderPayable(order_no)));

        orderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReorderHistoryFragment historyFragment = new ReorderHistoryFragment();
                Bundle args = new Bundle();
                args.putString("order_no", order_no);
                historyFragment.setArguments(args);
                // Back returns from the order's detail to this list.
                fragmentManager.beginTransaction()
                        .replace(R.id.sample_chat_fragment, historyFragment)
                        .addToBackStack(null)
                        .commit();
            }
        });

        // linear_order is a clickable child, so taps on it run the reorder and do not reach the
        // row's detail listener above.
        RelativeLayout linear_order = (RelativeLayout) orderView.findViewById(R.id.linear_order);
        linear_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fetched again on each tap and kept in the field so that addProductToCart can
                // look products up in the catalogue.
                productHelper = ProductHelper.getInstance(activity.getApplicationContext());
                if (productHelper.isProductsLoaded()) {
                    if (productHelper.isProductsEmpty()) {
                        try {
                            // Any failure while tracking is ignored so that the dialog still
                            // appears.
                            MixPanelAnalytics.trackEvent(activity.getApplicationContext(), MixPanelConstants.MixPanelEvent.no_product_in_locality_reorderhistory, new JSONObject());
                        } catch (Exception e) {
                        }
                        new AlertDialogWrapper.Builder(activity)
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
                                    public void onClick(DialogInterface dialog, int which) {
                                        MixPanelAnalytics.trackEvent(activity.getApplicationContext(), MixPanelConstants.MixPanelEvent.clicked_reorder_button, new JSONObject());
                                        dialog.dismiss();
                                        // Opens the locality picker; the cart is not touched on
                                        // this path.
                                        activity.startActivity(new Intent(activity, LocationActivity.class));
                                    }
                                })
                                .show();
                    } else {
                        MixPanelAnalytics.trackEvent(activity.getApplicationContext(), MixPanelConstants.MixPanelEvent.clicked_reorder_button, new JSONObject());
                        addProductToCart(order_no);
                    }
                } else {
                    // Not cancelable, so the user cannot dismiss it; only one of the three
                    // callbacks below closes it.
                    final MaterialDialog progressD = new MaterialDialog.Builder(activity)
                            .title("Getting currently available items")
                            .content("Processing...")
                            .cancelable(false)
                            .progress(true, 0)
                            .progressIndeterminateStyle(false)
                            .show();

                    VolleyCallBackInterface volleyCallBackInterface = new VolleyCallBackInterface() {
                        @Override
                        public void successCallback(Object result) {
                            // A successful fetch goes to the same cart rebuild as the loaded,
                            // non-empty case.
                            addProductToCart(order_no);
                            progressD.dismiss();
                        }

                        @Override
                        public void failureCallback(VolleyError result) {
                            // On failure the cart is left unchanged and a short red snackbar with
                            // white text is shown over the activity's content view.
                            Snackbar snackbar = Snackbar
                                    .make(activity.findViewById(android.R.id.content), "Unable to reorder. Please check internet connection", Snackbar.LENGTH_SHORT);
                            View sbView = snackbar.getView();
                            sbView.setBackgroundColor(Color.RED);
                            TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                            textView.setTextColor(Color.WHITE);
                            snackbar.show();
                            progressD.dismiss();
                        }

                        @Override
                        public void otherCallback() {
                            // Only closes the progress dialog; no cart change and no message.
                            progressD.dismiss();
                        }
                    };

                    // Starts the request; the callbacks above run later, when it completes.
                    ProductApiHandler.getProductsByLocality(activity, volleyCallBackInterface);
                }
            }
        });

        return orderView;
    }

    /**
     * Replaces the cart with the items of the order that the current catalogue still sells, each
     * with its ordered count, and refreshes the chat's cart. Items no longer sold are listed.
     */
    private void addProductToCart(final String order_no) {

        // The order's products, each carrying the count that was ordered.
        ArrayList<Product> array_list = OrderHelper.getInstance(activity.getApplicationContext()).getOrder(order_no);
        ArrayList<String> error_list = new ArrayList<String>();

        // The cart is cleared and committed before the loop, so it ends up empty when none of the
        // order's items are still sold.
        SharedPreferences.Editor editor = activity.getSharedPreferences("cart", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();

        // Each ordered product is looked up in the current catalogue by id; a miss adds its name
        // to error_list instead of the cart.
        for (Product product : array_list) {
            Product catalogueProduct = productHelper.getProductByCode(product.getProductId());
            if (catalogueProduct == null) {
                error_list.add(product.getName());
            } else {
                // Keyed by the catalogue product's id; if the order holds the same product twice,
                // the later count overwrites the earlier one.
                editor.putInt(catalogueProduct.getProductId(), product.getCount());
                // Committed per item, so each write is stored synchronously before the next
                // lookup.
                editor.commit();
            }
        }

        ((FireBaseChatActivity) activity).refreshCart();

        // Example: an order of 3 products, 1 of them no longer sold, leaves 2 in the cart, and
        // this dialog lists the missing product's name.
        if (error_list.size() > 0) {
            CharSequence[] charSequenceItems = error_list.toArray(new CharSequence[error_list.size()]);
            try {
                JSONObject mixpanelEventParams = new JSONObject();
                mixpanelEventParams.put("detail", error_list.toString());
                MixPanelAnalytics.trackEvent(activity.getApplicationContext(), MixPanelConstants.MixPanelEvent.unavailable_item_in_reorder, mixpanelEventParams);
            } catch (Exception e) {
            }

            // "Continue to cart" opens checkout with the Reorder flag and the order number. Cancel
            // and the neutral button do nothing, and the cart keeps the items that were available.
            new MaterialDialog.Builder(activity)
                    .title(R.string.reorder_product_unavailable)
                    .items(charSequenceItems)
                    .positiveText("Continue to cart")
                    .negativeText("Cancel")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            Intent checkoutIntent = new Intent(activity, CheckoutActivity.class);
                            checkoutIntent.putExtra("Reorder", true);
                            checkoutIntent.putExtra("order_no", order_no);
                            activity.startActivity(checkoutIntent);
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
            // Shown only when every ordered product was found in the catalogue.
            Toast.makeText(activity, "Products added successfully to cart.", Toast.LENGTH_SHORT).show();
        }
    }
}
