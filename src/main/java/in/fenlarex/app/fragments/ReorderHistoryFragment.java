/*
 * Shows the products of one past order, whose number arrives in the fragment arguments under
 * "order_no", and lets the user put that order back into the cart. A tap on the reorder button
 * first makes sure the locality's product catalogue is loaded, fetching it behind a blocking
 * progress dialog if it is not, and then rebuilds the "cart" preferences from the order. Items
 * missing from the current catalogue are left out and listed in a dialog that can go on to
 * checkout. The host activity is cast to FireBaseChatActivity to redraw the cart, and to refresh
 * its location bar when the locality screen returns with request code 101.
 */
package in.fenlarex.app.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;

import in.fenlarex.app.activity.CheckoutActivity;
import in.fenlarex.app.activity.FireBaseChatActivity;
import in.fenlarex.app.activity.LocationActivity;
import in.fenlarex.app.adapter.HistoryListAdapter;
import in.fenlarex.app.constants.MixPanelConstants;
import in.fenlarex.app.helper.MixPanelAnalytics;
import in.fenlarex.app.helper.OrderHelper;
import in.fenlarex.app.helper.ProductHelper;
import in.fenlarex.app.model.Product;
import in.fenlarex.app.services.ProductApiHandler;
import in.fenlarex.app.utilities.VolleyCallBackInterface;
import in.instafresh.app.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class ReorderHistoryFragment extends Fragment {

    static final String TAG = "CAMERA_FRAGMENT";
    private OrderHelper orderHelper;
    private TextView reorder;
    /**
     * Order number read from the arguments in onCreateView; both the displayed list and the
     * reorder use it.
     */
    private String order_no;
    /**
     * Assigned only inside the reorder click handler, and addProductToCart reads it, so
     * addProductToCart must not run before a click has set it.
     */
    private ProductHelper productHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_reorder_history, container, false);

        orderHelper = OrderHelper.getInstance(getActivity());
        reorder= (TextView) v.findViewById(R.id.placeOrder);
        // Precondition: the fragment must be created with an arguments Bundle holding "order_no",
        // or this line fails.
        order_no = getArguments().getString("order_no");
        // This list only feeds the display; addProductToCart fetches the order again itself.
        ArrayList<Product> reorder_list = orderHelper.getOrder(order_no);
        HistoryListAdapter historyAdapter = new HistoryListAdapter(getActivity(), reorder_list);
        ListView historyList = (ListView) v.findViewById(R.id.historyListDetailed);
        historyList.setAdapter(historyAdapter);

        reorder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                productHelper = ProductHelper.getInstance(getActivity());
                // Three outcomes: a catalogue that is loaded but empty offers a locality change, a
                // loaded one with items reorders at once, and one not yet loaded is fetched first
                // and reorders on success.
                if (productHelper.isProductsLoaded()) {
                    if(productHelper.isProductsEmpty()) {

                        // Any exception from analytics is caught and ignored, so it cannot stop
                        // the dialog from opening.
                        try{
                            JSONObject mixpanelEventParams = new JSONObject();
                            MixPanelAnalytics.trackEvent(getActivity(), MixPanelConstants.MixPanelEvent.no_product_in_locality_reorderhistory, mixpanelEventParams);
                        }catch (Exception e){}

                        new AlertDialogWrapper.Builder(getActivity())
                                .setTitle("Change Locality")
                                .setMessage("No products available in your currently selected locality")
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }

                                }).setPositiveButton("Change locality", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                JSONObject mixpanelEventParams = new JSONObject();
                                MixPanelAnalytics.trackEvent(getActivity(), MixPanelConstants.MixPanelEvent.clicked_reorder_button, mixpanelEventParams);
                                dialog.dismiss();
                                Intent intent = new Intent(getActivity(), LocationActivity.class);
                                // Request code 101 is matched in onActivityResult to refresh the
                                // host's location bar; the reorder is not retried after the
                                // locality changes.
                                startActivityForResult(intent, 101);
                            }
                        }).show();
                    } else {
                        JSONObject mixpanelEventParams = new JSONObject();
                        MixPanelAnalytics.trackEvent(getActivity(), MixPanelConstants.MixPanelEvent.clicked_reorder_button, mixpanelEventParams);
                        addProductToCart(order_no);
                    }
                }else {
                    // Not cancelable, so the user waits until one of the three callbacks below
                    // dismisses it.
                    final MaterialDialog progressD = new MaterialDialog.Builder(getActivity())
                            .title("Getting currently available items")
                            .content("Processing...")
                            .cancelable(false)
                            .progress(true, 0)
                            .progressIndeterminateStyle(false).show();
                    VolleyCallBackInterface volleyCallBackInterface = new VolleyCallBackInterface() {
                        @Override
                        public void successCallback(Object response) {
                            // Goes straight to filling the cart without the empty-catalogue check
                            // of the loaded branch; with an empty catalogue every item ends up in
                            // the unavailable-items dialog.
                            addProductToCart(order_no);
                            progressD.dismiss();
                        }

                        @Override
                        public void failureCallback(VolleyError error) {
                            Toast.makeText(getActivity(),
                                    "Unable to reorder. Please check internet connection", Toast.LENGTH_SHORT).show();
                            progressD.dismiss();
                        }

                        @Override
                        public void otherCallback() {
                            // Neither success nor failure: only the dialog is closed and nothing
                            // is added to the cart.
                            progressD.dismiss();
                        }
                    };

                    ProductApiHandler.getProductsByLocality(getActivity(), volleyCallBackInterface);
                }
            }
        });
        return v;
    }

    private void addProductToCart(final String order_no) {

        // Reads the order afresh rather than reusing the list shown on screen.
        ArrayList<Product> array_list = OrderHelper.getInstance(getActivity()).getOrder(order_no);
        ArrayList<String> error_list = new ArrayList<>();

        SharedPreferences prefs = getActivity().getSharedPreferences("cart", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        try {
            // The whole cart is wiped first, so the reorder replaces its contents rather than
            // merging with them, even when every item turns out to be unavailable.
            editor.clear();
            editor.commit();
        } catch (Exception e){}

        for (Product product : array_list) {
            // Looks up the current locality's catalogue; the stored key is the catalogue product's
            // id and the value is the quantity from the old order. Example: a three-item order
            // with one item missing from the catalogue yields two cart entries and a dialog with
            // one name.
            Product catalogueProduct = productHelper.getProductByCode(product.getProductId());
            if (catalogueProduct == null) {
                /* The product is not available in the current locality */
                error_list.add(product.getName());
            } else {
                editor.putInt(catalogueProduct.getProductId(), product.getCount());
                editor.commit();
            }
        }

        if (error_list.size() > 0){
            // The cart was rewritten either way, so the chat's cart bar is redrawn here too.
            try {
                ((FireBaseChatActivity) getActivity()).refreshCart();
            } catch (Exception e) {}
            // The names of the missing products become the dialog's rows and also the analytics
            // detail string.
            CharSequence[] charSequenceItems = error_list.toArray(new CharSequence[error_list.size()]);
            try{
                JSONObject mixpanelEventParams = new JSONObject();
                mixpanelEventParams.put("detail", Arrays.toString(charSequenceItems));
                MixPanelAnalytics.trackEvent(getActivity().getApplicationContext(), MixPanelConstants.MixPanelEvent.unavailable_item_in_reorder, mixpanelEventParams);
            }catch (Exception e){}
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.reorder_product_unavailable)
                    .items(charSequenceItems)
                    .positiveText("Continue to cart")
                    .negativeText("Cancel")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // Only the positive button acts; Cancel and neutral leave the partly
                            // filled cart as it is.
                            Intent checkoutIntent = new Intent(getActivity(), CheckoutActivity.class);
                            // Marks the checkout as a reorder and passes the order number along.
                            checkoutIntent.putExtra("Reorder", true);
                            checkoutIntent.putExtra("order_no", order_no);
                            getActivity().startActivity(checkoutIntent);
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
            // The refresh and the toast share one try block, so if the cast or refreshCart throws,
            // the success toast is not shown either.
            try {
                ((FireBaseChatActivity) getActivity()).refreshCart();
                Toast.makeText(getActivity(), "Products added successfuly to cart.", Toast.LENGTH_SHORT).show();
            }catch (Exception e){}
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked, so the location bar is refreshed even when the locality
        // screen is left without a change.
        if (requestCode == 101){
            ((FireBaseChatActivity)getActivity()).updateLocationBar();
        }
        super.onActivityResult(requestCode,resultCode,data);
    }
}
