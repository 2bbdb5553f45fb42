/*
 * Fills a product list according to the user's state: when a locality is set and a non-empty
 * catalogue has loaded, it shows filtered smart products, titled as a personal basket if the user
 * has past orders and as top products if not. In every other case it shows an error message chosen
 * by showShopNow and a shop-now button that hands control to FireBaseChatActivity. The choice is
 * made once in onCreateView; onResume only redraws the existing rows.
 */
package in.fenlarex.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import in.fenlarex.app.activity.FireBaseChatActivity;
import in.fenlarex.app.adapter.ProductListAdapter;
import in.fenlarex.app.helper.LocationHelper;
import in.fenlarex.app.helper.OrderHelper;
import in.fenlarex.app.helper.ProductHelper;
import in.fenlarex.app.model.Product;
import in.fenlarex.app.services.ProductApiHandler;
import in.fenlarex.app.utilities.ProgressWheel;
import in.instafresh.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows the smart basket. When there is no locality, no catalogue, or the catalogue is empty, it
 * shows a message and a shop-now button instead.
 */
public class SmartFragment extends Fragment {
    private ProductListAdapter productListAdapter;
    private Map<Integer, List<Product>> productsByRelevance;
    private TextView title;
    private View line;
    private TextView empty;
    private TextView shop;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.smart_layout, container, false);
        ListView smartList = (ListView) v.findViewById(R.id.smart_list);
        final ProgressWheel progress = (ProgressWheel) v.findViewById(R.id.progressBarSmart);
        // Starts with an empty list, which stays empty whenever showShopNow selects the shop-now
        // view.
        productListAdapter = new ProductListAdapter(getActivity(), new ArrayList<Product>(), true);
        // The progress wheel is hidden here and is not shown again anywhere in this class.
        progress.setVisibility(View.INVISIBLE);
        smartList.setAdapter(productListAdapter);
        title = (TextView) v.findViewById(R.id.title);
        empty = (TextView) v.findViewById(R.id.empty);
        line = v.findViewById(R.id.line);
        shop = (TextView) v.findViewById(R.id.shop);
        // Counted before the branch; only whether it is zero matters.
        int orderCount = OrderHelper.getInstance(getActivity()).getOrders().size();

        // Must come after the views are bound, because showShopNow writes its message into the
        // empty text view.
        if (showShopNow()) {
            enableShopNow();
        } else {
            List<Product> productList = ProductHelper.getInstance(getActivity()).getFilteredSmartProducts();

            if (orderCount == 0) {
                // A user with no orders and no smart products falls back to shop now, yet the
                // empty list is still set on the adapter below; with past orders the basket title
                // appears even when the list is empty.
                if (productList.size() == 0) {
                    enableShopNow();
                } else {
                    zeroOrder();
                }
            } else {
                displaySmartBasket();
            }
            productListAdapter.setProductList(productList);
            productListAdapter.notifyDataSetChanged();
        }

        return v;
    }

    /**
     * Display smart basket
     */
    private void displaySmartBasket() {

        title.setText("Frequently bought by you");
        empty.setVisibility(View.GONE);
        shop.setVisibility(View.GONE);
        line.setVisibility(View.VISIBLE);
        title.setVisibility(View.VISIBLE);
    }

    /**
     * Zero order display
     */
    private void zeroOrder() {
        title.setText("You haven't ordered with us yet. Here is a list of our top products");
        empty.setVisibility(View.GONE);
        shop.setVisibility(View.GONE);
        line.setVisibility(View.GONE);
        title.setVisibility(View.VISIBLE);
    }

    /**
     * Empty order display
     */
    private void enableShopNow() {
        // Keeps whatever message showShopNow last wrote; the button casts the host to
        // FireBaseChatActivity.
        empty.setVisibility(View.VISIBLE);
        shop.setVisibility(View.VISIBLE);
        line.setVisibility(View.GONE);
        title.setVisibility(View.GONE);

        shop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FireBaseChatActivity) getActivity()).shopNow();
            }
        });
    }

    /**
     * Determines whether Shop Now button has to be enabled or not
     */
    public boolean showShopNow() {

        // Starts as true, so every path ends in shop now except a set locality with a catalogue
        // that is loaded, fetched successfully and not empty.
        boolean enableShopNow = true;

        ProductHelper productHelper = ProductHelper.getInstance(getActivity().getApplicationContext());
        LocationHelper locationHelper = LocationHelper.getInstance(getActivity().getApplicationContext());

        if (locationHelper.isLocationSet()) {

            if (productHelper.isProductsLoaded()) {
                // A load that finished without success gets a different message from a successful
                // but empty one.
                if (!productHelper.isFetchedSuccess()) {
                    empty.setText("Oops!\nThere seems to be an issue. We could not create your smart-cart");

                } else if (productHelper.isProductsEmpty()) {
                    empty.setText("Oops!\nNo products available  in your currently selected locality ");

                } else {
                    // Products are available, so shop now is not enabled
                    enableShopNow = false;
                }
            } else {
                // When fetching has not begun it is started with no callback, so this fragment
                // gets no notice when it finishes; both branches show the same error text.
                if (productHelper.getProductsStatus() == ProductHelper.Status.START) {
                    // Fetching has not started yet, so trigger it
                    ProductApiHandler.getProductsByLocality(getActivity(), null);
                    empty.setText("Oops!\nThere seems to be an issue. We could not create your smart-cart");
                } else {
                    empty.setText("Oops!\nThere seems to be an issue. We could not create your smart-cart");
                }
            }
        } else {
            empty.setText("Oops!\nThere seems to be an issue. We could not detect your locality");
        }

        return enableShopNow;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows from the adapter's current list; the list itself is not queried again
        // on resume.
        productListAdapter.notifyDataSetChanged();
    }
}
