/*
 * Backs the option spinner in a product row, shifting the option names by one. Position 0 is a
 * blank entry and position p shows options[p - 1], so there is one more position than there are
 * options. The closed spinner shows none of these names: getView returns an empty view cached on
 * the row's ViewHolder, and ProductListAdapter shows the selected name in the row's own text view.
 */
package in.fenlarex.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import in.fenlarex.app.model.Option;
import in.fenlarex.app.model.Product;
import in.instafresh.app.R;

public class ProductOptionsAdapter extends ArrayAdapter<String> {
    String[] options;
    Product product;

    ProductListAdapter.ViewHolder viewHolder;

    public ProductOptionsAdapter(Context ctx, int txtViewResourceId, Product product, String[] options, ProductListAdapter.ViewHolder viewHolder) {
        // The array also goes to super, but getCount and getItem are overridden, so the shifted
        // positions are what the spinner sees.
        super(ctx, txtViewResourceId, options);
        this.product = product;
        this.options = options;
        this.viewHolder = viewHolder;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and convertView is ignored. The context must be an
        // Activity for the cast to work.
        View view = ((Activity)this.getContext()).getLayoutInflater().inflate(R.layout.spinner_text, parent, false);
        if (position != 0) {
            view.setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(android.R.id.text1)).setText(this.options[position - 1]);
        } else {
            // The blank entry at position 0 is swapped for an empty GONE view, so it takes no
            // space in the drop-down.
            view = new View(this.getContext());
            view.setVisibility(View.GONE);
        }

        return view;
    }
    @Override
    public int getCount() {
        // For example, 3 options give 4 positions (blank plus three), and a null array gives 0.
        return this.options != null ? this.options.length + 1 : 0;
    }

    @Override
    public String getItem(int position) {
        // Position p > 0 is options[p - 1], as in the drop-down; position 0 is the blank entry.
        return position != 0 ? this.options[position - 1] : "";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Integer optionKeys[] = new Integer[this.product.getOptions().size()];
        String[] optionValues = new String[this.product.getOptions().size()];

        int j = 0;
        for (Option option : this.product.getOptions()) {
            optionKeys[j] = option.getOptionId();
            optionValues[j] = option.getName();
            j++;
        }

        ((Activity)this.getContext()).getLayoutInflater();

        // Created once per holder and returned for every position, so the spinner's closed area
        // always shows this empty view.
        if (this.viewHolder.spinnerProductDetailsView == null) {
            this.viewHolder.spinnerProductDetailsView = new View(this.getContext());
        }

        return this.viewHolder.spinnerProductDetailsView;
    }

    private void initialize() {

    }
}
