/*
 * Shows the products of one stored order, chosen by the "order_no" intent extra, with a footer of
 * its amounts, and lets the user reorder it. Reordering first makes sure the locality's product
 * catalogue is loaded, fetching it with a progress dialog if needed, then replaces the whole
 * "cart" preferences store with the order's products that the catalogue still has and opens
 * CheckoutActivity. Products missing from the catalogue are listed in a dialog before checkout.
 * Both helpers are singletons fetched again on each resume.
 */
package in.fenlarex.app.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;

import in.fenlarex.app.R;
import in.fenlarex.app.adapter.HistoryListAdapter;
import in.fenlarex.app.constants.MixPanelConstants;
import in.fenlarex.app.helper.DateChangeHelper;
import in.fenlarex.app.helper.MixPanelAnalytics;
import in.fenlarex.app.helper.OrderHelper;
import in.fenlarex.app.helper.ProductHelper;
import in.fenlarex.app.model.Product;
import in.fenlarex.app.services.ProductApiHandler;
import in.fenlarex.app.utilities.VolleyCallBackInterface;

import java.util.ArrayList;

import org.json.JSONObject;

public class ReorderHistoryActivity extends AppCompatActivity {

    private OrderHelper orderHelper;
    private View footerListView;
    private TextView subTotal;
    private TextView discount;
    private TextView total;
    private TextView delivery;
    /**
     * The reorder button is wired once in onCreate; every tap goes through reorder().
     */
    TextView reorderButton;
    /**
     * The order code read from the launching intent; it selects the products, the footer amounts
     * and the cart contents.
     */
    String order_no;
    ProductHelper productHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize();
        overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);
        setContentView(R.layout.activity_reorder_history);
        // The action bar is set up after setContentView here, and its title and back button are
        // looked up from the custom layout it installs.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.final_checkout_actionbar);
        TextView tv = (TextView) findViewById(R.id.title);
        tv.setText("Order History");
        ImageView iv = (ImageView) findViewById(R.id.backButton);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        order_no = getIntent().getStringExtra("order_no");
        // The product rows are read from the local order store, not the server, so only orders
        // already stored can be shown.
        ArrayList<Product> reorder  = orderHelper.getOrder(order_no);
        HistoryListAdapter historyAdapter = new HistoryListAdapter(this,reorder);
        reorderButton = (TextView) findViewById(R.id.reorderButton);
        reorderButton.setVisibility(View.VISIBLE);
        reorderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reorder();
            }
        });
        ListView historyList = (ListView)findViewById(R.id.historyList);
        historyList.setAdapter(historyAdapter);
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer is inflated with no parent and added below the list rows, so it scrolls with
        // them.
        footerListView = inflater.inflate(R.layout.order_history_footer_layout, null, false);
        subTotal = (TextView) footerListView.findViewById(R.id.totalCost);
        discount = (TextView) footerListView.findViewById(R.id.discountCost);
        total = (TextView) footerListView.findViewById(R.id.payableCost);
        delivery = (TextView)footerListView.findViewById(R.id.deliveryCost);
        // The subtotal is derived from the stored header as discount plus payable minus delivery:
        // a discount of 20, payable of 230 and delivery of 30 give "Rs 220.0". Every amount is
        // shown with one decimal place.
        subTotal.setText("Rs " + (String.format("%.1f",(orderHelper.getOrderDiscount(order_no) + orderHelper.getOrderPayable(order_no) - orderHelper.getOrderDelivery(order_no)))));
        discount.setText("Rs " + (String.format("%.1f",orderHelper.getOrderDiscount(order_no))));
        total.setText( "Rs " + (String.format("%.1f",orderHelper.getOrderPayable(order_no))));
        delivery.setText( "Rs " + (String.format("%.1f",orderHelper.getOrderDelivery(order_no))));
        historyList.addFooterView(footerListView);
    }
    /**
     * Fetching the helpers again keeps the references current after the activity resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initialize();
        DateChangeHelper.checkDateChange(this);
    }
    /**
     * Three outcomes: with the catalogue loaded and empty, the user is asked to change locality;
     * loaded and not empty, the cart is rebuilt at once; not loaded, the catalogue is fetched
     * first and the cart is rebuilt on success.
     */
    private void reorder() {
        if(productHelper.isProductsLoaded()) {
            if (productHelper.isProductsEmpty()){
                try {
                    // Analytics errors are swallowed so tracking can never block the reorder.
                    JSONObject mixpanelEventParams=new JSONObject();
                    MixPanelAnalytics.trackEvent(getApplicationContext(), MixPanelConstants.MixPanelEvent.no_product_in_locality_reorderhistory,mixpanelEventParams);
                }catch (Exception e){}
                // Cancel only closes the dialog; the positive button opens the locality screen and
                // this screen stays in the back stack.
                new AlertDialogWrapper.Builder(this)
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
                                dialog.dismiss();
                                Intent intent = new Intent(ReorderHistoryActivity.this, LocationActivity.class);
                                startActivity(intent);
                            }
                        })
                        .show();
            }
            else {
                addProductToCart(order_no);
            }
        }
        else {
            try {
                JSONObject mixpanelEventParams=new JSONObject();
                MixPanelAnalytics.trackEvent(getApplicationContext(), MixPanelConstants.MixPanelEvent.product_fetch_reorderhistory,mixpanelEventParams);
            }catch (Exception e){}
            // The later cancelable(true) call is the one that holds, so the user can dismiss the
            // dialog while the request runs.
            final MaterialDialog progressD = new MaterialDialog.Builder(this).title("Getting currently available items")
                    .content("Processing...")
                    .cancelable(false)
                    .progress(true, 0).cancelable(true)
                    .show();
            VolleyCallBackInterface volleyCallBackInterface=new VolleyCallBackInterface() {
                // The cart is rebuilt and checkout started before the dialog is dismissed.
                @Override
                public void successCallback(Object response) {
                    addProductToCart(order_no);
                    progressD.dismiss();
                }

                // A failed fetch leaves the cart untouched and shows a red snackbar with white
                // text.
                @Override
                public void failureCallback(VolleyError error) {
                    try {
                        JSONObject mixpanelEventParams=new JSONObject();
                        MixPanelAnalytics.trackEvent(getApplicationContext(), MixPanelConstants.MixPanelEvent.product_fetch_fail_reorderhistory,mixpanelEventParams);
                    }catch (Exception e){}
                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Unable to reorder. Please check internet connection", Snackbar.LENGTH_SHORT);
                    View snackbarView = snackbar.getView();
                    snackbarView.setBackgroundColor(Color.RED);
                    TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    snackbar.show();
                    progressD.dismiss();
                }

                // Other outcomes only close the dialog, with no message.
                @Override
                public void otherCallback() {
                    progressD.dismiss();
                }
            };
            ProductApiHandler.getProductsByLocality(getApplicationContext(),volleyCallBackInterface);
        }
    }

    /**
     * The order's products are read again from the store and matched to the catalogue by product
     * code; the cart keeps only matched products, keyed by the catalogue's product id with the
     * ordered count as value.
     */
    private void addProductToCart(final String order_no) {
        final ArrayList<Product> array_list = orderHelper.getOrder(order_no);
        ArrayList<String> error_list = new ArrayList<>();
        // The "cart" preferences file holds the cart that CheckoutActivity is opened with.
        SharedPreferences prefs = this.getSharedPreferences("cart", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        try {
            // Clearing first means the cart afterwards holds only this order's products, whatever
            // was in it before.
            editor.clear();
            editor.commit();
        }
        catch (Exception e ) {

        }
        for (Product product : array_list) {
            // A product no longer in the catalogue is skipped and its name kept for the warning
            // dialog.
            Product catalogueProduct = productHelper.getProductByCode(product.getProductId());
            if(catalogueProduct==null) {
                error_list.add(product.getName());
            }
            else {
                // Each match is committed at once, so products written before an error stay in the
                // cart.
                editor.putInt(catalogueProduct.getProductId(), product.getCount());
                editor.commit();
            }
        }
        // With, for example, two of five products missing, the cart holds three products and the
        // dialog lists the two missing names.
        if(error_list.size()>0) {
            CharSequence[] charSequenceItems = error_list.toArray(new CharSequence[error_list.size()]);
            try {
                JSONObject mixpanelEventParams = new JSONObject();
                mixpanelEventParams.put("detail", error_list.toString());
                MixPanelAnalytics.trackEvent(getApplicationContext(), MixPanelConstants.MixPanelEvent.unavailable_item_in_reorder, mixpanelEventParams);
            }catch (Exception e){}
            // Both paths leave the cart already rebuilt; Cancel only closes the dialog, and
            // "Continue to cart" opens checkout with the same extras as the no-missing path.
            new MaterialDialog.Builder(this)
                    .title(R.string.reorder_product_unavailable)
                    .items(charSequenceItems)
                    .positiveText("Continue to cart")
                    .negativeText("Cancel")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            Intent address_activity = new Intent(ReorderHistoryActivity.this, CheckoutActivity.class);
                            address_activity.putExtra("Reorder", true);
                            address_activity.putExtra("order_no",order_no);
                            startActivity(address_activity);
                        }

                        // The dialog sets no neutral button, and Cancel needs no action beyond the
                        // dialog's own dismissal.
                        @Override
                        public void onNeutral(MaterialDialog dialog) {

                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {

                        }
                    })
                    .show();
        }
        else {
            // With every product found, checkout opens at once, flagged as a reorder of this order
            // code.
            Intent address_activity=new Intent(ReorderHistoryActivity.this, CheckoutActivity.class);
            address_activity.putExtra("Reorder", true);
            address_activity.putExtra("order_no",order_no);
            startActivity(address_activity);
        }
    }

    /**
     * Called from onCreate before any helper use and from onResume; reorder() and addProductToCart
     * depend on both references being set.
     */
    private void initialize() {
        productHelper = ProductHelper.getInstance(getApplicationContext());
        orderHelper = OrderHelper.getInstance(getApplicationContext());
    }
}
