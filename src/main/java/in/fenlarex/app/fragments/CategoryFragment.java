/*
 * Runs a browse-and-search screen for products inside a frame of the host chat activity, made of
 * six category tiles, five filter radio buttons, a search box, a product list and a cart badge.
 * displayCatergoryView reads ProductHelper and LocationHelper state to choose among the main
 * layout, a no-locality message and a load-failure message, and then lays out the tiles. It is
 * called from onCreateView, from onResume and from a local broadcast receiver that onResume
 * registers and onPause removes. Tile clicks, radio clicks and typing all write into the search
 * EditText, and its TextWatcher decides what the list shows. Gaining focus or tapping a tile
 * stretches the chat frame to full height, and onResume checks that height before it shows the
 * cart badge.
 */
package in.fenlarex.app.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.fenlarex.app.activity.CheckoutActivity;
import in.fenlarex.app.activity.FireBaseChatActivity;
import in.fenlarex.app.activity.LocationActivity;
import in.fenlarex.app.activity.ProductScrollListener;
import in.fenlarex.app.adapter.ProductListAdapter;
import in.fenlarex.app.constants.MixPanelConstants;
import in.fenlarex.app.helper.CartHelper;
import in.fenlarex.app.helper.LocationHelper;
import in.fenlarex.app.helper.MixPanelAnalytics;
import in.fenlarex.app.helper.ProductHelper;
import in.fenlarex.app.model.Product;
import in.fenlarex.app.services.ProductApiHandler;
import in.fenlarex.app.utilities.ProgressWheel;
import in.instafresh.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CategoryFragment extends Fragment{
    static final String TAG = "FULL_FRAGMENT";

    private FrameLayout sample_chat_fragment;
    private RadioGroup categoryGroup;
    private EditText search;
    private LinearLayout searchBox;
    private ImageView close;
    /**
     * Tile slots 0 to 5. cats[i] is the title text and catl[i] is its container, both filled from
     * ids in the same order, so hiding catl[i] hides the tile whose text is cats[i].
     */
    private TextView[] cats = new TextView[6];
    private LinearLayout[] catl = new LinearLayout[6];
    private View line;
    private ListView product_list;
    private LinearLayout categories;
    /**
     * The radio buttons cats1 to cats5 are bound in the order fruits, vegetables, meat, dairy,
     * bakery, and clickEvent relies on the same id-to-title pairing.
     */
    private RadioButton fruitsButton,meatButton,vegetablesButton,dairyButton,bakeryButton;
    private ImageView cartView;
    private TextView counter;
    private ProgressWheel progressBar;
    private CartHelper cartHelper;
    private Map<Integer, String> categoryTitlesMap;
    /**
     * Holds the last relevance-ranked result, written on each search that is not a category title.
     * Its values are flattened into the list in the map's iteration order.
     */
    private Map<Integer, List<Product>> productsByRelevance;
    /**
     * Request code for LocationActivity. onActivityResult acts only when it sees this code.
     */
    private static final int LOCATION_REQUEST = 101;
    private ProductListAdapter productListAdapter;
    private RelativeLayout mainLayout;
    private LinearLayout noProductsInLocality;
    private LinearLayout noProductsLoaded;
    private TextView noProductInLocalityTextView;
    private TextView changeLocality;
    private TextView retryButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.category_layout,container,false);
        //Getting the required placeholer for categories
        cats[0] = (TextView) v.findViewById(R.id.cat1);
        cats[1] = (TextView) v.findViewById(R.id.cat2);
        cats[2] = (TextView) v.findViewById(R.id.cat3);
        cats[3] = (TextView) v.findViewById(R.id.cat4);
        cats[4] = (TextView) v.findViewById(R.id.cat5);
        cats[5] = (TextView) v.findViewById(R.id.cat6);

        catl[0] = (LinearLayout) v.findViewById(R.id.cat1l);
        catl[1] = (LinearLayout) v.findViewById(R.id.cat2l);
        catl[2] = (LinearLayout) v.findViewById(R.id.cat3l);
        catl[3] = (LinearLayout) v.findViewById(R.id.cat4l);
        catl[4] = (LinearLayout) v.findViewById(R.id.cat5l);
        catl[5] = (LinearLayout) v.findViewById(R.id.cat6l);

        line = v.findViewById(R.id.line);

        fruitsButton = (RadioButton) v.findViewById(R.id.cats1);
        vegetablesButton = (RadioButton) v.findViewById(R.id.cats2);
        meatButton = (RadioButton) v.findViewById(R.id.cats3);
        dairyButton = (RadioButton) v.findViewById(R.id.cats4);
        bakeryButton = (RadioButton) v.findViewById(R.id.cats5);

        //Getting the cart
        cartView = (ImageView)v.findViewById(R.id.checkout_cart);
        counter = (TextView)v.findViewById(R.id.counter);
        cartHelper = CartHelper.getInstance(getActivity());

        //Getting the radio group layout to show/hide it
        categoryGroup = (RadioGroup)v.findViewById(R.id.categoriesGroup);
        // The filter radio group and its divider stay hidden until the search box gains focus or a
        // tile is tapped. Closing while text is present hides the group again.
        categoryGroup.setVisibility(View.GONE);
        line.setVisibility(View.GONE);
        //getting the search text
        search = (EditText)v.findViewById(R.id.search);
        //getting the close button
        close = (ImageView)v.findViewById(R.id.close);
        progressBar = (ProgressWheel)v.findViewById(R.id.progressBarSplashed);
        // Looked up in the host activity's view tree rather than in v, so the host layout must
        // contain this frame. The focus and tile handlers stretch it by replacing its layout
        // params.
        sample_chat_fragment = (FrameLayout) getActivity().findViewById(R.id.sample_chat_fragment);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close has two roles. With text in the box it resets the screen to the tile view,
                // and with an empty box it backs out of the screen.
                if(search.length() != 0 ) {
                    // Clearing the text fires the watcher's empty branch, which shows the full
                    // product list. The visibility calls after it override that and bring the
                    // tiles back, so they must stay after setText. categories and product_list are
                    // assigned later in onCreateView, but always before any click can run this.
                    // The casts require the host to be a FireBaseChatActivity.
                    search.setText("");
                    ((FireBaseChatActivity) getActivity()).rescale();
                    FireBaseChatActivity.hide_keyboard(getActivity());
                    search.clearFocus();
                    categories.setVisibility(View.VISIBLE);
                    product_list.setVisibility(View.GONE);
                    categoryGroup.setVisibility(View.GONE);
                    // Any exception from analytics is caught here, so a tracking failure does not
                    // propagate out of the click handler.
                    try {
                        JSONObject mixpanelEventParams = new JSONObject();
                        MixPanelAnalytics.trackEvent(getActivity(), MixPanelConstants.MixPanelEvent.click_close_string, mixpanelEventParams);
                    }catch (Exception e){

                    }
                }
                else{
                    // An empty box means there is nothing to clear, so the press is treated as
                    // back and then the chat is scrolled to its last entry.
                    getActivity().onBackPressed();
                    ((FireBaseChatActivity) getActivity()).scrollToLast();
                    try {
                        JSONObject mixpanelEventParams = new JSONObject();
                        MixPanelAnalytics.trackEvent(getActivity(), MixPanelConstants.MixPanelEvent.click_close_minimize, mixpanelEventParams);
                    }catch (Exception e){

                    }
                }

            }
        });
        categories = (LinearLayout) v.findViewById(R.id.categories);
        product_list =(ListView)v.findViewById(R.id.product_list);
        searchBox = (LinearLayout)v.findViewById(R.id.searchBox);
        // The adapter starts with an empty list. Later the watcher and the focus handler swap in
        // new lists with setProductList followed by notifyDataSetChanged, and both calls are
        // needed for the ListView to redraw.
        productListAdapter = new ProductListAdapter(getActivity(), new ArrayList<Product>(),false);
        product_list.setAdapter(productListAdapter);
        product_list.setOnScrollListener(new ProductScrollListener(getActivity()));
        //adding listners to text
        TextWatcher searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                // Empty text shows every product, hides the cart and brings back the search box
                // area. It is reached by deleting the text by hand or by setText("") in close and
                // clearSearch.
                if(s.length() == 0){
                    categories.setVisibility(View.GONE);
                    product_list.setVisibility(View.VISIBLE);
                    cartHelper.hideCart(getActivity());
                    searchBox.setVisibility(View.VISIBLE);
                    productListAdapter.setProductList(ProductHelper.getInstance(getActivity()).getProducts());
                    productListAdapter.notifyDataSetChanged();
                }else{
                    // actions shows or hides the cart from the current totals before the list
                    // changes. searchBox is made INVISIBLE rather than GONE, so it keeps its space
                    // in the layout.
                    actions();
                    categories.setVisibility(View.GONE);
                    product_list.setVisibility(View.VISIBLE);
                    searchBox.setVisibility(View.INVISIBLE);
                    // A query that equals a category title in upper case is treated as a category
                    // filter, and any other text runs a relevance search. For example, typing
                    // "fruits" gives "FRUITS". If the cap map holds that value, the matching
                    // category's products are shown and fruitsButton is checked.
                    Map<Integer, String> categoryTitlesCap = ProductHelper.getInstance(getActivity().getApplicationContext()).getCategoryTitlesCap();
                    String upper = s.toString().toUpperCase();
                    if(categoryTitlesCap.containsValue(upper)){
                        // Each key whose title matches replaces the adapter list. If two keys
                        // carried the same title, the one that comes later in the key set's
                        // iteration order would be shown.
                        for(Integer key : categoryTitlesCap.keySet()){
                            if(categoryTitlesCap.get(key).matches(s.toString().toUpperCase())) {
                                productListAdapter.setProductList(ProductHelper.getInstance(getActivity()).getProductsByCategory(key));
                                productListAdapter.notifyDataSetChanged();
                            }
                        }
                        // Only these five titles have a radio button. Any other matching category,
                        // such as one titled ORGANIC, filters the list but checks no button.
                        if(upper.matches("BAKERY")){
                            bakeryButton.setChecked(true);
                        }else if(upper.matches("MEAT")){
                            meatButton.setChecked(true);
                        }else if(upper.matches("DAIRY")){
                            dairyButton.setChecked(true);
                        }else if(upper.matches("FRUITS")){
                            fruitsButton.setChecked(true);
                        }else if(upper.matches("VEGETABLES")){
                            vegetablesButton.setChecked(true);
                        }
                    }else {
                        // Every relevance group is appended into one list, so the order of groups
                        // follows the iteration order of the returned map's values.
                        productsByRelevance = ProductHelper.getInstance(getActivity()).getMatchedProductsByRelevancy(s.toString());
                        List<Product> productList = new ArrayList<Product>();
                        for(List<Product> products : productsByRelevance.values()){
                            productList.addAll(products);
                        }
                        productListAdapter.setProductList(productList);
                        productListAdapter.notifyDataSetChanged();
                    }
                }
            }
        };
        // Every setText on search elsewhere, from tiles, clickEvent, clearSearch and close, passes
        // through this watcher.
        search.addTextChangedListener(searchWatcher);
        search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus acts here. Losing focus, as after clearFocus in clearSearch
                // or clickEvent, leaves the layout as it is. On focus the chat frame is pinned to
                // the top and bottom of its RelativeLayout parent with MATCH_PARENT, which is the
                // height onResume tests for. The list is reset to all products even if text is
                // already in the box.
                if(hasFocus) {
                    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    p.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    sample_chat_fragment.setLayoutParams(p);
                    categoryGroup.setVisibility(View.VISIBLE);
                    line.setVisibility(View.VISIBLE);
                    categories.setVisibility(View.GONE);
                    product_list.setVisibility(View.VISIBLE);
                    productListAdapter.setProductList(ProductHelper.getInstance(getActivity()).getProducts());
                    productListAdapter.notifyDataSetChanged();
                }
            }
        });
        mainLayout = (RelativeLayout) v.findViewById(R.id.mainCategoryView);
        noProductsInLocality = (LinearLayout) v.findViewById(R.id.noProductInLocality);
        noProductsLoaded = (LinearLayout) v.findViewById(R.id.noProductsLoaded);
        noProductInLocalityTextView = (TextView) v.findViewById(R.id.noProductInLocalityTextView);
        changeLocality = (TextView) v.findViewById(R.id.changeLocalityButton);
        retryButton = (TextView) v.findViewById(R.id.retryButton);
        changeLocality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the locality picker for a result. The spinner stays up until
                // displayCatergoryView runs again, on resume or on a product broadcast, and
                // chooses a panel.
                Intent intent = new Intent(getActivity(),LocationActivity.class);
                startActivityForResult(intent,LOCATION_REQUEST);
                startSpinner();
            }
        });
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requests products again with null as the second argument and hides all three
                // panels behind the spinner. The view is redrawn when the receiver registered in
                // onResume gets either product broadcast.
                ProductApiHandler.getProductsByLocality(getActivity(),null);
                noProductsInLocality.setVisibility(View.INVISIBLE);
                noProductsLoaded.setVisibility(View.INVISIBLE);
                mainLayout.setVisibility(View.INVISIBLE);
                startSpinner();
            }
        });
        // Draws the first state from the current helper data. onResume then redraws as the
        // fragment resumes.
        displayCatergoryView();
        return v;
    }

    /**
     * Setting empty text runs the watcher's empty branch, which shows the full list and hides the
     * cart. clearFocus then changes no layout, because the focus listener ignores loss of focus.
     */
    public void clearSearch(){
        search.setText("");
        search.clearFocus();
    }

    /**
     * The cart is hidden only when both the total cost and the item count are zero. For example,
     * cost 0 with 2 items still shows it, and so does a cost above 0 with 0 items.
     */
    public void actions(){
        if (cartHelper.getTotalCost() == 0 && cartHelper.getTotalNoOfItemsInCart() == 0)
            cartHandler(false);
        else
            cartHandler(true);
    }

    public void startSpinner(){
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideSpinner(){
        progressBar.setVisibility(View.GONE);
    }

    public void displayCatergoryView(){
        // Can be called repeatedly, because each call first hides every radio button and makes
        // every tile visible before setting them again.
        ProductHelper productHelper = ProductHelper.getInstance(getActivity().getApplicationContext());
        // Copies the category id collection into an Integer array. The array is final because the
        // tile click listeners below capture it and index into it when tapped.
        final Integer[] categoryIds = Arrays.copyOf(productHelper.getCategoryIds().toArray(),
                productHelper.getCategoryIds().toArray().length,
                Integer[].class);
        categoryTitlesMap = productHelper.getCategoryTitlesMap();
        // All radio buttons are hidden first, so only categories present in this call are shown
        // again by enableButton.
        disableAll();
        // Without a set locality, the no-locality panel is shown and the tile layout is skipped.
        if(LocationHelper.getInstance(getActivity().getApplicationContext()).isLocationSet()) {
            if(productHelper.isProductsLoaded()) {
                // A finished fetch that failed shows the retry panel and returns before the tiles
                // are touched.
                if(!productHelper.isFetchedSuccess()){
                    noProductsLoaded.setVisibility(View.VISIBLE);
                    noProductsInLocality.setVisibility(View.INVISIBLE);
                    mainLayout.setVisibility(View.INVISIBLE);
                    hideSpinner();
                    return;
                }
                // A successful fetch with no products reuses the locality panel with a
                // change-locality prompt, and returns before the tiles.
                if(productHelper.isProductsEmpty()){
                    noProductsLoaded.setVisibility(View.INVISIBLE);
                    noProductsInLocality.setVisibility(View.VISIBLE);
                    noProductInLocalityTextView.setText("No products available in your current locality");
                    changeLocality.setText("Change Locality");
                    mainLayout.setVisibility(View.INVISIBLE);
                    hideSpinner();
                    return;
                }
                // Only this path, with products loaded, fetched successfully and not empty, shows
                // the main layout.
                noProductsLoaded.setVisibility(View.INVISIBLE);
                noProductsInLocality.setVisibility(View.INVISIBLE);
                mainLayout.setVisibility(View.VISIBLE);
                hideSpinner();
            }else{
                // Products are not loaded yet. Only the START status sends a request, so a call in
                // any other status just shows the spinner without requesting again. In both cases
                // control falls through to the tile layout with whatever ids the helper holds now.
                if(productHelper.getProductsStatus() == ProductHelper.Status.START){
                    ProductApiHandler.getProductsByLocality(getActivity(),null);
                    noProductsLoaded.setVisibility(View.INVISIBLE);
                    noProductsInLocality.setVisibility(View.INVISIBLE);
                    mainLayout.setVisibility(View.INVISIBLE);
                    startSpinner();
                }else {
                    noProductsLoaded.setVisibility(View.INVISIBLE);
                    noProductsInLocality.setVisibility(View.INVISIBLE);
                    mainLayout.setVisibility(View.INVISIBLE);
                    startSpinner();
                }
            }
            // The tile layout depends on how many categories there are. One category uses slot 0.
            // Two categories use slots 0 and 2, which leaves slot 1 empty between them. Three to
            // six categories fill slots 0 to n-1. Zero categories, or more than the six slots,
            // hide search and all tiles and show the spinner. What that hid is shown again here,
            // and each case below hides the tiles it does not use.
            close.setVisibility(View.VISIBLE);
            search.setVisibility(View.VISIBLE);
            // The search box area shows only while the search text is empty, the same rule the
            // watcher follows on each change.
            searchBox.setVisibility(search.length() == 0 ? View.VISIBLE : View.INVISIBLE);
            for (LinearLayout tile : catl) {
                tile.setVisibility(View.VISIBLE);
            }
            switch (categoryIds.length){
                case 1:
                    // The one- and two-category listeners capture fixed indexes into categoryIds.
                    // The tile text comes from the helper's title map, while the search text comes
                    // from the categoryTitlesMap field, which was set from the same helper at the
                    // top of this call.
                    cats[0].setText(ProductHelper.getInstance(getActivity().getApplicationContext()).getCategoryTitlesMap().get(categoryIds[0]));
                    enableButton(categoryTitlesMap.get(categoryIds[0]));
                    cats[0].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            search.setText(categoryTitlesMap.get(categoryIds[0]));
                            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                            p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                            p.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                            sample_chat_fragment.setLayoutParams(p);
                            actions();
                            categoryGroup.setVisibility(View.VISIBLE);
                            line.setVisibility(View.VISIBLE);
                        }
                    });
                    catl[5].setVisibility(View.GONE);
                    catl[4].setVisibility(View.GONE);
                    catl[3].setVisibility(View.GONE);
                    catl[2].setVisibility(View.GONE);
                    catl[1].setVisibility(View.GONE);
                    break;
                case 2:
                    cats[0].setText(ProductHelper.getInstance(getActivity().getApplicationContext()).getCategoryTitlesMap().get(categoryIds[0]));
                    enableButton(categoryTitlesMap.get(categoryIds[0]));
                    cats[0].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            search.setText(categoryTitlesMap.get(categoryIds[0]));
                            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                            p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                            p.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                            sample_chat_fragment.setLayoutParams(p);
                            actions();
                            categoryGroup.setVisibility(View.VISIBLE);
                            line.setVisibility(View.VISIBLE);
                        }
                    });
                    cats[2].setText(ProductHelper.getInstance(getActivity().getApplicationContext()).getCategoryTitlesMap().get(categoryIds[1]));
                    enableButton(categoryTitlesMap.get(categoryIds[1]));
                    // In the two-category layout the second category sits in slot 2, so cats[2]
                    // shows and searches categoryIds[1].
                    cats[2].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            search.setText(categoryTitlesMap.get(categoryIds[1]));
                            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                            p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                            p.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                            sample_chat_fragment.setLayoutParams(p);
                            actions();
                            categoryGroup.setVisibility(View.VISIBLE);
                            line.setVisibility(View.VISIBLE);
                        }
                    });
                    catl[5].setVisibility(View.GONE);
                    catl[4].setVisibility(View.GONE);
                    catl[3].setVisibility(View.GONE);
                    catl[1].setVisibility(View.GONE);
                    break;
                case 3:
                    for(int i=0;i<3;i++){
                        cats[i].setText(ProductHelper.getInstance(getActivity().getApplicationContext()).getCategoryTitlesMap().get(categoryIds[i]));
                        // The loop variable changes on every pass and cannot be captured by the
                        // anonymous listener. The slot index is therefore stored as the view tag
                        // and read back with getTag when the tile is clicked.
                        cats[i].setTag(i);
                        String title = categoryTitlesMap.get(categoryIds[i]);
                        cats[i].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Putting the title in the search box fires the TextWatcher, which
                                // filters the list to that category. The chat frame is then
                                // stretched to fill its parent.
                                search.setText(categoryTitlesMap.get(categoryIds[(Integer)v.getTag()]));
                                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                                p.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                                sample_chat_fragment.setLayoutParams(p);
                                actions();
                                categoryGroup.setVisibility(View.VISIBLE);
                                line.setVisibility(View.VISIBLE);
                            }
                        });
                        // Called after the listener is set. A title with no matching radio button
                        // leaves all buttons hidden.
                        enableButton(title);
                    }
                    catl[5].setVisibility(View.GONE);
                    catl[4].setVisibility(View.GONE);
                    catl[3].setVisibility(View.GONE);
                    break;
                case 4:
                    for(int i=0;i<4;i++){
                        cats[i].setText(ProductHelper.getInstance(getActivity().getApplicationContext()).getCategoryTitlesMap().get(categoryIds[i]));
                        cats[i].setTag(i);
                        String title = categoryTitlesMap.get(categoryIds[i]);
                        cats[i].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                search.setText(categoryTitlesMap.get(categoryIds[(Integer)v.getTag()]));
                                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                                p.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                                sample_chat_fragment.setLayoutParams(p);
                                actions();
                                categoryGroup.setVisibility(View.VISIBLE);
                                line.setVisibility(View.VISIBLE);
                            }
                        });
                        enableButton(title);
                    }
                    catl[5].setVisibility(View.GONE);
                    catl[4].setVisibility(View.GONE);
                    break;
                case 5:
                    for(int i=0;i<5;i++){
                        cats[i].setText(ProductHelper.getInstance(getActivity().getApplicationContext()).getCategoryTitlesMap().get(categoryIds[i]));
                        cats[i].setTag(i);
                        String title = categoryTitlesMap.get(categoryIds[i]);
                        cats[i].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                search.setText(categoryTitlesMap.get(categoryIds[(Integer)v.getTag()]));
                                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                                p.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                                sample_chat_fragment.setLayoutParams(p);
                                actions();
                                categoryGroup.setVisibility(View.VISIBLE);
                                line.setVisibility(View.VISIBLE);
                            }
                        });
                        enableButton(title);
                    }
                    catl[5].setVisibility(View.GONE);
                    break;
                case 6:
                    // All six slots are used, so no container is hidden. The reset loop above has
                    // already made them all visible.
                    for(int i=0;i<6;i++){
                        cats[i].setText(ProductHelper.getInstance(getActivity().getApplicationContext()).getCategoryTitlesMap().get(categoryIds[i]));
                        cats[i].setTag(i);
                        cats[i].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                search.setText(categoryTitlesMap.get(categoryIds[(Integer)v.getTag()]));
                                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                                p.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                                sample_chat_fragment.setLayoutParams(p);
                                actions();
                                categoryGroup.setVisibility(View.VISIBLE);
                                line.setVisibility(View.VISIBLE);
                            }
                        });
                        enableButton(categoryTitlesMap.get(categoryIds[i]));
                    }
                    break;
                default:
                    close.setVisibility(View.GONE);
                    search.setVisibility(View.GONE);
                    searchBox.setVisibility(View.GONE);
                    catl[5].setVisibility(View.GONE);
                    catl[4].setVisibility(View.GONE);
                    catl[3].setVisibility(View.GONE);
                    catl[2].setVisibility(View.GONE);
                    catl[1].setVisibility(View.GONE);
                    catl[0].setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    break;
            }

        }else{
            noProductsLoaded.setVisibility(View.INVISIBLE);
            noProductsInLocality.setVisibility(View.VISIBLE);
            noProductInLocalityTextView.setText("Unable to detect your locality. Please set your locality from top-right for products to load.");
            // The same button is relabelled for each case, and its click always opens
            // LocationActivity.
            changeLocality.setText("Set Locality");
            mainLayout.setVisibility(View.INVISIBLE);
            hideSpinner();
        }
    }

    /**
     * Two local broadcast actions. onResume registers one receiver for both, and both lead to the
     * same redraw, because displayCatergoryView reads success or failure from ProductHelper
     * itself.
     */
    public String broadcastMessage = "fenlarex_products_loaded";
    public String broadcastFailedMessage = "fenlarex_products_not_loaded";
    public BroadcastReceiver productsLoadedSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers on the main thread, so the views can be changed here
            // directly.
            displayCatergoryView();
        }
    };

    @Override
    public void onPause(){
        super.onPause();
        // LocalBroadcastManager.unregisterReceiver drops every filter registered for this
        // receiver, so this one call undoes both registrations from onResume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(productsLoadedSuccessReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the panels, refreshes the list and recomputes the cart totals before the cart
        // badge is decided below.
        displayCatergoryView();
        productListAdapter.notifyDataSetChanged();
        cartHelper.calculateCart();
        // Looks the chat frame up again from the activity. A MATCH_PARENT height means the screen
        // is in the expanded state set by a focus or tile tap, and only then is the badge set
        // here. This test uses isCartEmpty, unlike the cost-and-count test in actions.
        FrameLayout sample_chat_fragment = (FrameLayout) getActivity().findViewById(R.id.sample_chat_fragment);
        if (sample_chat_fragment.getLayoutParams().height == RelativeLayout.LayoutParams.MATCH_PARENT) {
            if (!cartHelper.isCartEmpty())
                cartHandler(true);
            else
                cartHandler(false);
        }
        // Registered on every resume and removed on every pause, so the receiver redraws only
        // while the fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(productsLoadedSuccessReceiver,
                new IntentFilter(broadcastMessage));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(productsLoadedSuccessReceiver,
                new IntentFilter(broadcastFailedMessage));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code is checked, so the location bar is refreshed whatever the
        // resultCode is, including when the picker is cancelled.
        if (requestCode == LOCATION_REQUEST) {
            ((FireBaseChatActivity) getActivity()).updateLocationBar();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles a click on a filter radio button. It casts view to RadioButton, so it must only
     * receive one. A checked button writes its title into the search box, which runs the watcher's
     * category branch, and then focus is dropped. An unchecked click does nothing.
     */
    public void clickEvent(View view){
        boolean checked = ((RadioButton) view).isChecked();
        switch(view.getId()){
            case R.id.cats1:
                if (checked) {
                    search.setText("Fruits");
                    search.clearFocus();
                }
                break;
            case R.id.cats2:
                if(checked){
                    search.setText("Vegetables");
                    search.clearFocus();
                }
                break;
            case R.id.cats3:
                if(checked){
                    search.setText("Meat");
                    search.clearFocus();
                }
                 break;
            case R.id.cats4:
                if(checked){
                    search.setText("Dairy");
                    search.clearFocus();
                }
               break;
            case R.id.cats5:
                if(checked){
                    search.setText("Bakery");
                    search.clearFocus();
                }
                break;
        }
    }

    public void enableButton(String text){
        // Maps a category title to its radio button. Both "Vegetables" and "Organic" show the
        // vegetables button, and any other title shows nothing. The match is case-sensitive,
        // unlike the watcher's upper-case comparison.
        switch(text){
            case "Vegetables":
                vegetablesButton.setVisibility(View.VISIBLE);
                break;
            case "Organic":
                vegetablesButton.setVisibility(View.VISIBLE);
                break;
            case "Fruits":
                fruitsButton.setVisibility(View.VISIBLE);
                break;
            case "Bakery":
                bakeryButton.setVisibility(View.VISIBLE);
                break;
            case "Dairy":
               dairyButton.setVisibility(View.VISIBLE);
               break;
            case "Meat":
               meatButton.setVisibility(View.VISIBLE);
               break;
        }
    }

    public void disableAll(){
        // Hides all five buttons. displayCatergoryView calls this before enableButton shows the
        // ones it needs.
        vegetablesButton.setVisibility(View.GONE);
        fruitsButton.setVisibility(View.GONE);
        bakeryButton.setVisibility(View.GONE);
        dairyButton.setVisibility(View.GONE);
        meatButton.setVisibility(View.GONE);
    }

    public void cartHandler(Boolean show){
        // With show true, the badge count is padded by the length of its decimal string. For
        // example, 7 becomes two spaces, 7 and two spaces, 42 gets one space on each side, and 100
        // or more is shown bare. The minus sign counts, so -5 is padded like a two-digit number.
        if(show){
            cartView.setVisibility(View.VISIBLE);
            int itemCount = CartHelper.getInstance(getActivity()).getTotalNoOfItemsInCart();
            counter.setVisibility(View.VISIBLE);
            if (String.valueOf(itemCount).length() == 1) {
                counter.setText("  " + String.valueOf(itemCount) + "  ");
            } else if (String.valueOf(itemCount).length() == 2) {
                counter.setText(" " + String.valueOf(itemCount) + " ");
            } else {
                counter.setText(String.valueOf(itemCount));
            }
            // Each call installs new listeners on the cart icon and the counter, replacing the
            // previous ones. Both open CheckoutActivity.
            cartView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent checkout = new Intent(getActivity(), CheckoutActivity.class);
                    startActivity(checkout);
                }
            });
            counter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent checkout = new Intent(getActivity(), CheckoutActivity.class);
                    startActivity(checkout);
                }
            });
        }else{
            // Hiding only changes visibility. The earlier click listeners stay attached to the
            // hidden views.
            counter.setVisibility(View.GONE);
            cartView.setVisibility(View.GONE);
        }
    }
}
