/*
 * Shows the products of one category in a list, with the category id read from the arguments
 * bundle that newInstance stores. onAttach runs first: it fetches the ProductHelper and CartHelper
 * instances and keeps the host activity. onCreate then reads the category id, and onCreateView
 * fills a new adapter with that category's products and attaches a scroll listener. onResume
 * fetches the helpers again.
 */
package in.fenlarex.app.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import in.fenlarex.app.activity.ProductScrollListener;
import in.fenlarex.app.adapter.ProductListAdapter;
import in.fenlarex.app.helper.CartHelper;
import in.fenlarex.app.helper.ProductHelper;
import in.instafresh.app.R;

import java.util.ArrayList;

public class ProductListFragment extends Fragment  implements AdapterView.OnItemSelectedListener {

    Integer categoryId;
    ProductListAdapter productListAdapter;
    ProductHelper productHelper;
    CartHelper cartHelper;
    Activity activity;

    /**
     * Building the fragment through this method is what puts "categoryId" into the arguments, and
     * onCreate expects to find that bundle when it reads the id back.
     */
    public static ProductListFragment newInstance(int categoryId) {
        ProductListFragment f = new ProductListFragment();

        Bundle args = new Bundle();
        args.putInt("categoryId", categoryId);
        f.setArguments(args);
        return f;
    }

    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }

    //setting color on selected spinner item
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        view.setBackgroundColor(Color.WHITE);
    }

    public ProductListFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        categoryId = getArguments().getInt("categoryId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_productlist, container, false);
        ListView productListView = (ListView) rootView.findViewById(R.id.product_list);

        //initializing list adapter
        ProductListAdapter productListAdapter = new ProductListAdapter(activity, new ArrayList<>(), false);
        // The list starts with an empty adapter that is filled from the database just below. This
        // adapter is a local object, separate from the productListAdapter field that onAttach
        // sets.
        productListView.setAdapter(productListAdapter);

        //getting the products of the category from DB and notifying the change to adapter
        productListAdapter.setProductList(productHelper.getProductsByCategory(categoryId));
        // notifyDataSetChanged makes the ListView redraw with the product list that was just
        // handed to the adapter.
        productListAdapter.notifyDataSetChanged();
        productListView.setOnScrollListener(new ProductScrollListener(activity));
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The helpers are looked up with the application context. onAttach runs before onCreate
        // and onCreateView, so productHelper and activity are set by the time the list is filled.
        initialize(activity);
        productListAdapter = productHelper.getProductListAdapter();
        this.activity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        initialize(getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void initialize(Activity activity) {
        productHelper = ProductHelper.getInstance(activity.getApplicationContext());
        cartHelper = CartHelper.getInstance(activity.getApplicationContext());
    }
}
