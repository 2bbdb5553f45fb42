/*
 * Shows the hosting ProductListActivity's search matches as one flat product list, with the
 * relevancy groups in ascending key order.
 */
package in.fenlarex.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import in.fenlarex.app.activity.ProductListActivity;
import in.fenlarex.app.activity.ProductScrollListener;
import in.fenlarex.app.adapter.ProductListAdapter;
import in.fenlarex.app.model.Product;
import in.instafresh.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Search results of ProductListActivity: its products by relevancy, the closest matches first.
 */
public class SearchListFragment extends Fragment {

    public static SearchListFragment newInstance() {
        return new SearchListFragment();
    }

    public SearchListFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_productlist, container, false);
        ListView productListView = (ListView) rootView.findViewById(R.id.product_list);

        // Keys are edit distances, so ascending key order puts the best matches on top.
        List<Product> products = new ArrayList<Product>();
        // Copying into a TreeMap sorts the groups whatever map type the activity returns, and
        // products within one key keep their list order. Example: {2:[A], 0:[B, C]} gives B, C, A.
        for (List<Product> matched : new TreeMap<Integer, List<Product>>(
                ((ProductListActivity) getActivity()).getProductsByRelevancy()).values()) {
            products.addAll(matched);
        }

        ProductListAdapter productListAdapter = new ProductListAdapter(getActivity(), products, false);
        productListView.setAdapter(productListAdapter);
        productListView.setOnScrollListener(new ProductScrollListener(getActivity()));
        return rootView;
    }
}
