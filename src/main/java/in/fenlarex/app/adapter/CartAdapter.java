/*
 * Shows cart products, each with its chosen option, unit size, quantity in the cart, unit price
 * and line total. The constructor does not store values, so the list has no rows until
 * setProductList is called. getView reuses rows through ViewHolder and reads each product's count
 * and chosen option from the CartHelper singleton. Images load through Picasso, with a server
 * default image when a URL is rejected.
 */
package in.fenlarex.app.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import in.fenlarex.app.helper.CartHelper;
import in.fenlarex.app.model.Option;
import in.fenlarex.app.model.Product;
import in.fenlarex.app.services.ApiHandler;
import in.instafresh.app.R;

import java.util.List;

public class CartAdapter extends ArrayAdapter<Product> {
    private final Context context;
    private List<Product> productList;

    public CartAdapter(Context context, List<Product> values) {
        super(context, R.layout.dummy_layout, values);
        this.context = context;
    }

    private void initialize() {

    }

    @Override
    public int getCount() {
        // Stays 0 until setProductList supplies a list.
        return this.productList != null ? this.productList.size() : 0;
    }

    @Override
    public Product getItem(int position) {
        return this.productList != null ? this.productList.get(position) : null;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        View productView = v;
        ViewHolder viewHolder;
        // A new row caches its views in a ViewHolder tag, so a recycled row skips the lookups.
        if (productView == null) {
            viewHolder = new ViewHolder();
            productView = LayoutInflater.from(getContext()).inflate(R.layout.dummy_layout, parent, false);

            viewHolder.optionTextView = (TextView) productView.findViewById(R.id.option);
            viewHolder.productNameTextView = (TextView) productView.findViewById(R.id.name);
            viewHolder.productSkuTextView = (TextView) productView.findViewById(R.id.sku);
            viewHolder.productCostTextView = (TextView) productView.findViewById(R.id.productCost);
            viewHolder.productCountTextView = (TextView) productView.findViewById(R.id.productCount);
            viewHolder.productCostInCartTextView = (TextView) productView.findViewById(R.id.productCostInCart);
            viewHolder.productImageView = (ImageView) productView.findViewById(R.id.imageIcon);

            productView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) productView.getTag();
        }
        // Get the data item for this position
        Product product = getItem(position);

        // Search for product option in DB if product option is available
        // show option else remove option textview

        Float cost = product.getCost();
        // The quantity comes from the shared cart, not from the product object.
        Integer count = CartHelper.getInstance(context.getApplicationContext()).getCountOfProductById(product.getProductId());
        // Line total equals unit cost times count. For example, 40.0 × 3 = 120.0, shown as "Rs
        // 120.0".
        Float totalCost = cost * count;
        // Parallel arrays map each option id to its display name at the same index.
        Integer[] optionKeys = new Integer[product.getOptions().size()];
        String[] optionValues = new String[product.getOptions().size()];
        int optionIndex = 0;
        for (Option option : product.getOptions()) {
            optionKeys[optionIndex] = option.getOptionId();
            optionValues[optionIndex++] = option.getName();
        }


        //creating view with particular item

        viewHolder.productNameTextView.setText(product.getName());


        // The option id stored in the cart is matched against the product's option ids to find the
        // name to show.
        int option = CartHelper.getInstance(context.getApplicationContext()).getProductOption(product);
        // A value of -1 means the product has no chosen option. The option text is then hidden,
        // and shown again for a product that has one.
        if (option != -1) {
            viewHolder.optionTextView.setVisibility(View.VISIBLE);
            for (int i = 0; i < optionKeys.length; i++) {
                if (option == optionKeys[i]) {
                    viewHolder.optionTextView.setText(optionValues[i]);
                }
            }
        } else {
            viewHolder.optionTextView.setVisibility(View.GONE);
        }

        viewHolder.productSkuTextView.setText(product.getQuantityText() + " " + product.getUnit());
        viewHolder.productCostTextView.setText("Rs " + String.format("%.1f", cost));

        // Total amount equals unit quantity times count. For example, 500 gm × 3 = 1500, which
        // reaches the 1000 threshold and shows as "1.5 Kg". ml becomes L in the same way, and any
        // other unit at or above 1000 is divided with an empty unit label.
        Float measure = product.getQuantity() * count;

        if (measure >= 1000) {
            String unit = "";
            switch (product.getUnit()) {
                case "gm":
                    unit = "Kg";
                    break;
                case "ml":
                    unit = "L";
                    break;
            }
            measure = measure / 1000;
            viewHolder.productCountTextView.setText(String.valueOf(measure) + " " + unit);
        } else {
            // Kg amounts keep their decimals. Other units are rounded, for example 250.0 gm shows
            // as "250 gm".
            if (product.getUnit().matches("Kg"))
                viewHolder.productCountTextView.setText(String.valueOf(measure) + " " + product.getUnit());

            else
                viewHolder.productCountTextView.setText(String.valueOf(Math.round(measure)) + " " + product.getUnit());

        }

        viewHolder.productCostInCartTextView.setText("Rs " + String.format("%.1f", totalCost));
        try {
            // Requests are tagged with the context so Picasso can pause or cancel them by context.
            // If load rejects the URL with IllegalArgumentException, the default server image with
            // a placeholder drawable is used.
            Picasso.with(context).load(product.getImageUrl()).tag(context).into(viewHolder.productImageView);

        } catch (IllegalArgumentException e) {

            Picasso.with(context).load(ApiHandler.apiUrl+"/images/product.jpg").placeholder(R.drawable.ic_fenlarex_product).tag(context).into(viewHolder.productImageView);
        }

        // Return the completed view to render on screen
        return productView;
    }

    /**
     * Only swaps the reference. The caller must call notifyDataSetChanged for the new list to
     * appear.
     */
    public void setProductList(List<Product> productList) {
        this.productList = productList;
    }

    public List<Product> getProductList() {
        return this.productList;
    }

    /**
     * Holds the row's views between getView calls, stored in the row's tag.
     */
    public static class ViewHolder {
        public CardView cardView;
        public TextView productNameTextView;
        public TextView optionTextView;
        public TextView productSkuTextView;
        public TextView productCostTextView;
        public TextView productCountTextView;
        public TextView productCostInCartTextView;
        public View productDetailsView;
        public ImageView productImageView;
    }
}
