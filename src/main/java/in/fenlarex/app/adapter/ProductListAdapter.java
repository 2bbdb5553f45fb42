/*
 * Shows products in a list, using one row layout for products without options and another with an
 * option spinner for products that have them, each with a smaller variant when `small` is set.
 * getItemViewType picks the layout, and getView inflates or reuses a row, keeping its subviews in
 * a ViewHolder stored as the view's tag. It then fills in name, quantity, price, cart count and
 * cart cost. The cart count comes from the "cart" SharedPreferences keyed by product id, while
 * cart cost and the chosen option come from CartHelper. For products with options, a
 * ProductOptionsAdapter backs the spinner, whose position 0 is a blank entry, so spinner position
 * p stands for option index p - 1.
 */
package in.fenlarex.app.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import in.fenlarex.app.activity.FireBaseChatActivity;
import in.fenlarex.app.helper.CartHelper;
import in.fenlarex.app.model.Option;
import in.fenlarex.app.model.Product;
import in.fenlarex.app.services.ApiHandler;
import in.instafresh.app.R;

import java.util.List;

public class ProductListAdapter extends ArrayAdapter<Product> {

    private Context context;
    /**
     * This is the same list handed to super, but getCount and getItem read only this field, so
     * setProductList changes what is shown without touching the base adapter's storage.
     */
    private List<Product> productList;
    /**
     * Selects the "_small" variants of both row layouts in getView.
     */
    private boolean small = false;

    public ProductListAdapter(Context context, List<Product> values, boolean small) {
        super(context, R.layout.activity_productview_spinner, values);
        this.small = small;
        this.context = context;
        this.productList = values;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so getView is never asked for a position.
        return productList != null ? productList.size() : 0;
    }

    @Override
    public Product getItem(int i) {
        // Out-of-range positions still throw from List.get; only a null list is guarded.
        return productList != null ? productList.get(i) : null;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns (0 and 1). The list recycles a view
        // only into rows of the same type, so a recycled view's ViewHolder always belongs to the
        // right layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Product product = getItem(position);
        // The arrays are filled only to count the options: zero options gives type 0 (plain row),
        // anything else gives type 1. For example, a product with 3 options is type 1.
        Integer optionKeys[] = new Integer[product.getOptions().size()];
        String[] optionValues = new String[product.getOptions().size()];

        int j = 0;
        for (Option option : product.getOptions()) {
            optionKeys[j] = option.getOptionId();
            optionValues[j] = option.getName();
            j++;
        }

        return (optionKeys.length == 0) ? 0 : 1;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    @Override
    public View getView(int position, View v, ViewGroup parent) {

        View productView = v;

        Product product = getItem(position);
        // Parallel arrays in getOptions order, where index k holds the k-th option's id and name.
        // The spinner listener and the option label below index them with spinner position - 1.
        Integer optionKeys[] = new Integer[product.getOptions().size()];
        String[] optionValues = new String[product.getOptions().size()];

        int j = 0;
        for (Option option : product.getOptions()) {
            optionKeys[j] = option.getOptionId();
            optionValues[j] = option.getName();
            j++;
        }

        int type = getItemViewType(position);
        ViewHolder viewHolder = null;
        // The spinner's adapter, listeners and first selection are bound on every call below, so
        // a recycled row takes this product's options.
        if (productView == null) {
            // The context must be an Activity, or this cast throws ClassCastException.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();

            // The type 0 holder gets no spinner, options button, option text or details view.
            // Those fields stay null, which is sound only because the branch that uses them runs
            // under the same "has options" test that chose type 1.
            if (type == 0) {
                if (small) {
                    productView = inflater.inflate(R.layout.activity_productview_nonspinner_small, parent, false);
                } else {
                    productView = inflater.inflate(R.layout.activity_productview_nonspinner, parent, false);
                }

                viewHolder = new ViewHolder();
                viewHolder.productCostTextView = (TextView) productView.findViewById(R.id.productCost);
                viewHolder.productNameTextView = (TextView) productView.findViewById(R.id.name);
                viewHolder.productSkuTextView = (TextView) productView.findViewById(R.id.sku);
                viewHolder.productCostInCartTextView = (TextView) productView.findViewById(R.id.productCostInCart);
                viewHolder.productCountTextView = (TextView) productView.findViewById(R.id.productCount);
                viewHolder.productImageView = (ImageView) productView.findViewById(R.id.imageIcon);

                // Stored so that a recycled row can recover its holder in the else branch below
                // instead of repeating findViewById.
                productView.setTag(viewHolder);

            } else if (type == 1) {

                viewHolder = new ViewHolder();
                if (small) {
                    productView = inflater.inflate(R.layout.activity_productview_spinner_small, parent, false);
                } else {
                    productView = inflater.inflate(R.layout.activity_productview_spinner, parent, false);
                }
                viewHolder.cardView = (CardView) productView.findViewById(R.id.productDetails);

                viewHolder.productDetailsView = productView.findViewById(R.id.productDetailsLayout);
                viewHolder.productCostTextView = (TextView) productView.findViewById(R.id.productCost);
                viewHolder.productNameTextView = (TextView) productView.findViewById(R.id.name);
                viewHolder.productSkuTextView = (TextView) productView.findViewById(R.id.sku);
                viewHolder.productCostInCartTextView = (TextView) productView.findViewById(R.id.productCostInCart);
                viewHolder.productCountTextView = (TextView) productView.findViewById(R.id.productCount);
                viewHolder.productImageView = (ImageView) productView.findViewById(R.id.imageIcon);

                viewHolder.optionsBtn = (ImageButton) productView.findViewById(R.id.optionsBtn);

                // Spinner related variables
                viewHolder.optionTextView = (TextView) productView.findViewById(R.id.productOptionText);
                Spinner productOptionsSpinner = (Spinner) productView.findViewById(R.id.optionsSpinner);

                viewHolder.spinnerView = productOptionsSpinner;
                productView.setTag(viewHolder);
            }
        } else {
            // The list only hands back views of this position's type, so the tag holds a holder
            // with the fields this product's branch needs.
            viewHolder = (ViewHolder) productView.getTag();
        }

        // Same test as type 0, so this branch always works with the plain holder that has no
        // spinner.
        if (optionKeys.length == 0) {
            viewHolder.productNameTextView.setText(product.getName());
            viewHolder.productSkuTextView.setText(product.getQuantityText() + " " + product.getUnit());
            // Formats to one decimal place in the default locale, for example a cost of 12.5 shows
            // as "Rs 12.5".
            viewHolder.productCostTextView.setText("Rs " + String.format("%.1f", product.getCost()));

            SharedPreferences sharedPrefs = this.context.getSharedPreferences(
                    "cart", Context.MODE_PRIVATE);
            // The product id is the preference key, and a product not in the cart reads as 0.
            int productCount = sharedPrefs.getInt(product.getProductId(), 0);
            viewHolder.productCountTextView.setText(String.valueOf(productCount));

            float productCostInCart = 0;
            // If CartHelper throws, the row keeps a cost of 0, and FireBaseChatActivity is started
            // in a new cleared task while the current activity is finished. getView still returns
            // the row.
            try {
                productCostInCart = CartHelper.getInstance(this.context.getApplicationContext()).getProductCostInCart(product.getProductId());
            } catch (Exception e) {

                Intent intent = new Intent(context, FireBaseChatActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
                ((Activity) context).finish();
            }
            viewHolder.productCostInCartTextView.setText("Rs " + String.format("%.1f", productCostInCart));

            // INVISIBLE rather than GONE keeps the cost's space, so rows with and without cart
            // items line up.
            if (productCount > 0) {
                viewHolder.productCostInCartTextView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.productCostInCartTextView.setVisibility(View.INVISIBLE);
            }

            viewHolder.productImageView = (ImageView) productView.findViewById(R.id.imageIcon);
            try {
                // The request is tagged with the context so that requests can be paused or
                // cancelled by that tag. An empty URL makes Picasso throw
                // IllegalArgumentException, and the catch then loads the default product image
                // from ApiHandler.apiUrl.
                Picasso.with(this.context)
                        .load(product.getImageUrl())
                        .placeholder(R.drawable.ic_fenlarex_product)
                        .tag(this.context)
                        .into(viewHolder.productImageView);

            } catch (IllegalArgumentException e) {
                Picasso.with(this.context)
                        .load(ApiHandler.apiUrl + "/images/product.jpg")
                        .placeholder(R.drawable.ic_fenlarex_product)
                        .tag(this.context)
                        .into(viewHolder.productImageView);
            }
        } else {
            viewHolder.productNameTextView.setText(product.getName());
            viewHolder.productSkuTextView.setText(product.getQuantityText() + " " + product.getUnit());
            viewHolder.productCostTextView.setText("Rs " + String.format("%.1f", product.getCost()));

            viewHolder.spinnerView.setVisibility(View.VISIBLE);
            // A new adapter is built on each bind from this product's option names. It also gets
            // the holder, so its getView can return the view cached there.
            ProductOptionsAdapter optionsAdapter =
                    new ProductOptionsAdapter(getContext(), android.R.layout.simple_spinner_item,
                            product, optionValues, viewHolder);

            optionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            viewHolder.spinnerView.setAdapter(optionsAdapter);

            // Get the option stored for the product in the cart
            // Set the spinner selected option based on the stored option
            int productOptionKey = CartHelper.getInstance(context.getApplicationContext()).getProductOption(product);
            // -1 means the option stored in the cart is not among this product's options.
            // Otherwise index k is selected as spinner position k + 1 because of the blank entry
            // at 0, for example stored index 2 selects position 3.
            if (product.getPositionOfOptionValue(productOptionKey) == -1) {
                viewHolder.spinnerView.setSelection(-1);
            } else {
                viewHolder.spinnerView.setSelection(product.getPositionOfOptionValue(productOptionKey) + 1);
            }


            final TextView optionTextView = viewHolder.optionTextView;
            // The listener is replaced on every bind and captures this product and its arrays, so
            // a recycled row writes to the product it now shows. For example, picking position 2
            // shows optionValues[1] and saves optionKeys[1] through CartHelper, while picking
            // position 0 clears the label and saves nothing.
            viewHolder.spinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                
                @Override
                public void onItemSelected(AdapterView<?> parent, final View view,
                                           int position, long arg3) {
                    ((Spinner) parent).setSelection(position);
                    if (position > 0) {
                        optionTextView.setText(optionValues[position - 1]);
                        Integer optionKeySelected = optionKeys[position - 1];
                        CartHelper.getInstance(ProductListAdapter.this.context.getApplicationContext()).setProductOption(product, optionKeySelected);
                    } else {
                        optionTextView.setText("");
                    }

                    ((ProductOptionsAdapter) parent.getAdapter()).notifyDataSetChanged();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            final Spinner optionsSpinner = viewHolder.spinnerView;
            // Taps on the details area and on the options button both open the spinner's
            // drop-down.
            viewHolder.productDetailsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionsSpinner.performClick();
                }
            });

            viewHolder.optionsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionsSpinner.performClick();
                }
            });

            // Only runs on API 21 and above. It turns 20dp into pixels with rounding, for example
            // density 2.625 gives 20 * 2.625 + 0.5 = 53 px.
            if (android.os.Build.VERSION_CODES.LOLLIPOP <= android.os.Build.VERSION.SDK_INT) {

                Resources resources = getContext().getResources();
                float density = resources.getDisplayMetrics().density;
                int paddingDp = 20;
                int verticalOffsetInPixel = (int) (paddingDp * density + 0.5f);
                viewHolder.spinnerView.setDropDownVerticalOffset(verticalOffsetInPixel);
            }

            SharedPreferences sharedPrefs = this.context.getSharedPreferences(
                    "cart", Context.MODE_PRIVATE);
            int productCount = sharedPrefs.getInt(product.getProductId(), 0);
            viewHolder.productCountTextView.setText(String.valueOf(productCount));
            // Unlike the plain-row branch, this call is not inside a try, so an exception here
            // propagates out of getView.
            float productCostInCart = CartHelper.getInstance(this.context.getApplicationContext()).
                    getProductCostInCart(product.getProductId());
            viewHolder.productCostInCartTextView.setText("Rs " + String.format("%.1f", productCostInCart));
            if (productCount > 0) {
                viewHolder.productCostInCartTextView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.productCostInCartTextView.setVisibility(View.INVISIBLE);
            }

            // Uses the same index lookup as the selection above, for example index 1 shows
            // optionValues[1]. A -1 result clears the label without changing its visibility.
            if (product.getPositionOfOptionValue(productOptionKey) == -1) {
                viewHolder.optionTextView.setText("");

            } else {
                viewHolder.optionTextView.setVisibility(View.VISIBLE);
                viewHolder.optionTextView.setText(optionValues[product.getPositionOfOptionValue(productOptionKey)]);
            }

            // 64dp is converted to pixels for both sides, for example 128 px at density 2. These
            // are passed to Picasso's resize as width and height.
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    64, getContext().getResources().getDisplayMetrics());
            float py = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    64, getContext().getResources().getDisplayMetrics());

            try {
                Picasso.with(this.context)
                        .load(product.getImageUrl())
                        .resize((int) py, (int) px)
                        .placeholder(R.drawable.ic_fenlarex_product)
                        .tag(this.context)
                        .into(viewHolder.productImageView);

            } catch (IllegalArgumentException e) {
                Picasso.with(this.context)
                        .load(ApiHandler.apiUrl + "/images/product.jpg")
                        .placeholder(R.drawable.ic_fenlarex_product)
                        .tag(this.context)
                        .into(viewHolder.productImageView);
            }
        }

        return productView;
    }

    /**
     * Only swaps the list; the caller must call notifyDataSetChanged for the rows to redraw.
     */
    public void setProductList(List<Product> productList) {
        this.productList = productList;
    }

    private void initialize() {
    }

    /**
     * Also handed to ProductOptionsAdapter, which lazily fills spinnerProductDetailsView. The
     * spinner-related fields are set only for type 1 rows.
     */
    public static class ViewHolder {
        public TextView spinnerDropDownTextView;
        public View spinnerDropDownView;
        public TextView productNameTextView;
        public TextView productSkuTextView;
        public TextView productCostTextView;
        public TextView productCountTextView;
        public ImageView productImageView;
        public TextView productCostInCartTextView;
        public Spinner spinnerView;
        public CardView cardView;
        public View productDetailsView;
        public View spinnerProductDetailsView;
        public TextView optionTextView;
        public ImageButton optionsBtn;
    }
}
