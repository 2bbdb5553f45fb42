package in.fenlarex.app.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import in.fenlarex.app.activity.ProductListActivity;
import in.fenlarex.app.helper.CartHelper;
import in.fenlarex.app.model.Product;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A dialog that lets the user pick one of a product's option values.
 * Use the {@link ListDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ListDialogFragment extends DialogFragment  {
    /**
     * Unused; arguments are stored under the literal keys "product" and "position".
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param product the product whose first option is offered.
     * @param position the index of the initially checked value.
     * @return A new instance of fragment ListDialogFragment.
     */

    public static ListDialogFragment newInstance(Product product, int position) {
        ListDialogFragment fragment = new ListDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("product", product);
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayList<Integer> mSelectedItems = new ArrayList<>();
        final Product product = (Product) this.getArguments().getSerializable("product");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Labels come from the first option's value map; the dialog's index maps back to a key
        // only if values() and keySet() iterate in the same order, which holds for one unmodified
        // map.
        String[] optionLabels = Arrays.copyOf(product.getOptions().get(0).getValues().values().toArray(), product.getOptions().get(0).getValues().values().toArray().length, String[].class);
        builder.setSingleChoiceItems(optionLabels, this.getArguments().getInt("position"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Integer[] keys = Arrays.copyOf(product.getOptions().get(0).getValues().keySet().toArray(), product.getOptions().get(0).getValues().keySet().toArray().length, Integer[].class);
                        // The choice is saved at once; the dismiss is only delayed.
                        CartHelper.getInstance(ListDialogFragment.this.getActivity().getApplicationContext()).setProductOption(product, keys[which]);
                        // Allow the click on the radio button to display with the selection highlighted before dismissing
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Found by tag, so the host must be a ProductListActivity that
                                // showed it as "product_options_fragment"; if the activity is gone
                                // by then, there is nothing left to dismiss.
                                if (getActivity() == null) {
                                    return;
                                }
                                ListDialogFragment optionsDialog = (ListDialogFragment) ((ProductListActivity)getActivity()).getSupportFragmentManager().findFragmentByTag("product_options_fragment");
                                if (optionsDialog != null)
                                    optionsDialog.dismiss();
                            }
                        }, 250);

                    }
                });
        return builder.create();
    }

}
