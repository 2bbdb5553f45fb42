/*
 * Shows one row per Product from a past order, with its name, pack size, unit price, total
 * quantity bought and line total. The list passed in is kept as items, and every count and lookup
 * goes through it; setProductList swaps that list without redrawing.
 */
package in.fenlarex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import in.fenlarex.app.helper.DBHelper;
import in.fenlarex.app.model.Product;
import in.instafresh.app.R;

import java.util.ArrayList;
import java.util.List;

public class HistoryListAdapter extends ArrayAdapter<Product> {

    private Context context;
    private float cost, count, totalCost;
    private DBHelper mydb;

    private ArrayList<Product> items;

    public HistoryListAdapter(Context context, ArrayList<Product> values) {
        super(context, R.layout.activity_reorderview, values);
        this.context = context;
        mydb = new DBHelper(context);
        this.items = values;
    }

    public int getCount() {
        return items.size();
    }

    public Product getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    public long getItemId(int position) {
        // The product's hashCode serves as its id, so products with equal hash codes share an id.
        return items != null ? items.get(position).hashCode() : 0;
    }



    public View getView(int position, View v, ViewGroup parent) {
        View rowView = v;
        if (rowView == null) {

            LayoutInflater inflater = LayoutInflater.from(getContext());
            rowView = inflater.inflate(R.layout.activity_history, parent, false);
        }

        Product product = items.get(position);
        cost = product.getCost();
        count = product.getCount();
        // The line total is unit cost times count, so 45.0 times 3 gives Rs 135.0; cost, count and
        // totalCost are fields that every row reuses.
        totalCost = (cost * count);

        TextView name = (TextView) rowView.findViewById(R.id.name);

        name.setText(product.getName());
        TextView sku = (TextView) rowView.findViewById(R.id.sku);

        sku.setText(String.valueOf((product.getQuantity()))+" "+product.getUnit());

        TextView productCost = (TextView) rowView.findViewById(R.id.productCost);
        productCost.setText("Rs " + String.format("%.1f", cost));


        TextView productCount = (TextView) rowView.findViewById(R.id.productCount);
        // This text is always replaced below by the total measure.
        productCount.setText("Qty : " + String.valueOf((int)count) );

        // The total measure is pack size times count. At 1000 or more, gm becomes Kg and ml
        // becomes L after dividing by 1000, so 250 gm times 4 gives 1.0 Kg, while other units get
        // an empty unit string. Below 1000, Kg shows the float as is (0.5 times 3 gives 1.5 Kg)
        // and other units are rounded to a whole number.
        Float measure=product.getQuantity()*count;
        if(measure>=1000)
        {
            String unit="";
            switch (product.getUnit())
            {
                case "gm":
                    unit="Kg";
                    break;
                case "ml":
                    unit="L";
                    break;
                default:
                    break;

            }

            Float formattedMeasure=(measure)/1000;
            productCount.setText(formattedMeasure+" "+unit);
        }
        else {
            if(product.getUnit().matches("Kg"))
            {
                productCount.setText(measure+" "+product.getUnit());
            }
            else{
                productCount.setText(String.valueOf(Math.round(measure))+" "+product.getUnit() );
            }
        }



        TextView productCostInCart = (TextView) rowView.findViewById(R.id.productCostInCart);
        productCostInCart.setText("Rs " + String.format("%.1f", totalCost));


        return rowView;
    }


    private void initialize() {
    }

    /**
     * @return the itemList
     */
    public List<Product> getProductList() {
        return items;
    }

    /**
     * @param itemList the itemList to set
     */
    public void setProductList(ArrayList<Product> itemList) {
        this.items = itemList;
    }

}
