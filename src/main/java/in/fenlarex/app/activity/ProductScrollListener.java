/*
 * Reacts to scrolling of a product list. onScroll records which adapter positions are on screen.
 * When scrolling settles, onScrollStateChanged posts a refresh 500 ms later that rebuilds the
 * option spinner of each visible row whose product has options. Each spinner lists a leading
 * no-option entry and then the product's option names, preselects the option CartHelper holds for
 * that product, and writes a new choice back to CartHelper. Picasso requests tagged with the
 * context are paused during flings and resumed otherwise, and updateView depends on onScroll
 * having already recorded the first position and count.
 */
package in.fenlarex.app.activity;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import in.fenlarex.app.adapter.ProductListAdapter;
import in.fenlarex.app.adapter.ProductOptionsAdapter;
import in.fenlarex.app.helper.CartHelper;
import in.fenlarex.app.model.Option;
import in.fenlarex.app.model.Product;

import java.util.ArrayList;
import java.util.List;

public class ProductScrollListener implements AbsListView.OnScrollListener {
    private final Context context;
    /**
     * Count and first adapter position from the latest onScroll; updateView pairs child index i
     * with adapter position firstVisibleItem + i.
     */
    private int noOfVisibleItems = 0;
    private int firstVisibleItem=0;
    private Handler productUpdateHandler=new Handler();
    /**
     * The single pending refresh, kept so that a later state change can cancel it.
     */
    private Runnable productUpdateRunnable=null;
    /**
     * Set on every scroll state change and read later by updateView.
     */
    AbsListView currentListView;

    private List<ProductListAdapter.ViewHolder> visibleViewHolders= new ArrayList<>();
    private List<Product> visibleProducts= new ArrayList<>();
    public ProductScrollListener(Context context) {
        this.context = context;
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, int scrollState) {

        Picasso picasso= Picasso.with(context);
        currentListView =view;
        // Cancelling the earlier task means only the last idle state within 500 ms triggers a
        // refresh; going idle and touching again 200 ms later drops the first refresh.
        if(productUpdateRunnable!=null)
            productUpdateHandler.removeCallbacks(productUpdateRunnable);
        // The refresh runs 500 ms later, on the handler's looper.
        if(scrollState==SCROLL_STATE_IDLE)
        {
            // Refresh the visible rows once scrolling has settled
            productUpdateRunnable=new Runnable() {
                @Override
                public void run() {
                    // If the context is not a ProductListActivity the cast throws, and the catch
                    // posts the same refresh through the context as a FireBaseChatActivity
                    // instead.
                    try {
                        ((ProductListActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateView();
                            }
                        });
                    }catch (Exception e){
                        ((FireBaseChatActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateView();
                            }
                        });
                    }

                }
            };
            productUpdateHandler.postDelayed(productUpdateRunnable, 500);
        }

        // Image loading continues while the list is idle or dragged by a finger and pauses only
        // during a fling.
        if (scrollState == SCROLL_STATE_IDLE
                || scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            picasso.resumeTag(context);
        } else {
            picasso.pauseTag(context);
        }
    }
    public void updateView(){
       // With a first position of 10 and 4 visible rows, children 0 to 3 are paired with adapter
       // positions 10 to 13.
       for (int i=0;i<=noOfVisibleItems-1;++i) {
           Product product = (Product)currentListView.getAdapter().getItem(firstVisibleItem+i);

           // Parallel arrays: index k holds the id and the name of the product's k-th option, so
           // spinner position k + 1 maps back to index k.
           final Integer[] optionKeys = new Integer[product.getOptions().size()];
           final String[] optionValues = new String[product.getOptions().size()];
           int optionIndex = 0;

           for (Option option : product.getOptions()) {
               optionKeys[optionIndex] = option.getOptionId();
               optionValues[optionIndex++] = option.getName();
           }
           // Rows of products without options keep their current views and listeners.
           if (optionKeys.length > 0) {
               View rowView = currentListView.getChildAt(i);
               final ProductListAdapter.ViewHolder vh = (ProductListAdapter.ViewHolder) rowView.getTag();

               // A new adapter is built on every refresh and is given the row's view holder along
               // with the names.
               ProductOptionsAdapter optionsAdapter = new ProductOptionsAdapter(context,
                       android.R.layout.simple_spinner_item, product, optionValues, vh);

               optionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
               vh.spinnerView.setAdapter(optionsAdapter);

               // The saved option id for this product becomes a spinner position by adding one for
               // the leading entry, so a stored option at index 2 selects position 3.
               int productOptionKey = CartHelper.getInstance(context.getApplicationContext()).getProductOption(product);

               int displayOptionPos = product.getPositionOfOptionValue(productOptionKey);
               vh.spinnerView.setSelection(displayOptionPos + 1);

               // Final copy of the spinner so the click listeners below can use it.
               final Spinner tempSpinnerView = vh.spinnerView;
               // Tapping the product details opens the spinner's drop-down.
               vh.productDetailsView.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       tempSpinnerView.performClick();

                   }
               });
               // This recomputes the selection made above, and uses the leading "no option" entry
               // when the saved option is not among the product's options.
               if (product.getPositionOfOptionValue(productOptionKey) == -1) {
                   vh.spinnerView.setSelection(0);
               } else {
                   vh.spinnerView.setSelection(product.getPositionOfOptionValue(productOptionKey) + 1);
               }
               final TextView optionTextView = vh.optionTextView;
               vh.spinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                   @Override
                   public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                       ((Spinner) parentView).setSelection(position);
                       // When we select a new option
                       if (position > 0) {
                           // Position 1 maps to index 0, so choosing the second spinner entry
                           // shows the first option's name and saves its id for the product;
                           // position 0 clears the label and saves nothing.
                           optionTextView.setText(optionValues[position - 1]);
                           Integer optionKeySelected = optionKeys[position - 1];
                           CartHelper.getInstance(context.getApplicationContext())
                                   .setProductOption(product, optionKeySelected);
                       } else {
                           optionTextView.setText("");
                       }

                       ((ProductOptionsAdapter) parentView.getAdapter()).notifyDataSetChanged();
                   }

                   @Override
                   public void onNothingSelected(AdapterView<?> parentView) {
                   }
               });

               // The options button opens the same drop-down.
               vh.optionsBtn.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       tempSpinnerView.performClick();
                   }
               });
           }
       }
    }
 @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                      int totalItemCount) {
        // Stored for updateView, which runs once scrolling has been idle for 500 ms.
        noOfVisibleItems = visibleItemCount;
        this.firstVisibleItem =firstVisibleItem;
        // New lists on each callback, so they hold only the rows visible now.
        visibleViewHolders = new ArrayList<>();
        visibleProducts = new ArrayList<>();
        // The list's adapter must be a ProductListAdapter, or this cast throws.
        ProductListAdapter adapter = ((ProductListAdapter)view.getAdapter());
        for(int i=0;i<=noOfVisibleItems-1;++i){
            Product product = adapter.getItem(firstVisibleItem+i);
            View rowView = view.getChildAt(i);
            visibleViewHolders.add((ProductListAdapter.ViewHolder)rowView.getTag());
            visibleProducts.add(product);

        }

    }
}
