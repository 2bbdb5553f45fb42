/*
 * A product catalogue screen: it shows products in category tabs, overlays a search results
 * fragment, and lets list rows add or remove single units from the cart. onCreate builds the
 * action bar and reads the launch intent to choose search mode. onResume first checks that a
 * location is set, then registers two local broadcast receivers and runs initialize to get the
 * ProductHelper and CartHelper singletons. It then runs either populateSearchProducts or
 * populateProducts. When products are not loaded yet, those methods start or await a fetch, and
 * whichever receiver fires calls back into them, choosing the path by the static isSearchView
 * flag. initialize must run before either populate method, because it sets the helpers that both
 * use.
 */
package in.fenlarex.app.activity;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import in.fenlarex.app.R;
import in.fenlarex.app.adapter.ProductCategoryPagerAdapter;
import in.fenlarex.app.adapter.ProductListAdapter;
import in.fenlarex.app.constants.MixPanelConstants;
import in.fenlarex.app.fragments.SearchListFragment;
import in.fenlarex.app.helper.CartHelper;
import in.fenlarex.app.helper.DateChangeHelper;
import in.fenlarex.app.helper.LocationHelper;
import in.fenlarex.app.helper.MixPanelAnalytics;
import in.fenlarex.app.helper.ProductHelper;
import in.fenlarex.app.helper.SlowViewPager;
import in.fenlarex.app.model.Product;
import in.fenlarex.app.services.ProductApiHandler;
import in.fenlarex.app.tabs.SlidingTabLayout;
import in.fenlarex.app.utilities.ProgressWheel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Hosts the catalogue tabs and the search overlay. The static fields below carry search state
 * between this activity, its receivers and its listeners.
 */
public class ProductListActivity extends AppCompatActivity {

    /**
     * These statics are shared by every instance of the activity and outlive it; each launch sets
     * isSearchView from its intent.
     */
    public static boolean isSearchView = false;
    public static String searchText = "";
    public static String EXTRA_MESSAGE = "com.mycompany.myfirstapp.MESSAGE";
    /**
     * Request code for opening CheckoutActivity from the cart bar. onActivityResult reacts to
     * every result the same way and does not compare against it.
     */
    private static final int CHECKOUT_REQUEST = 420;
    /**
     * Passed to setOffscreenPageLimit, so the pager keeps up to five pages on each side of the
     * current tab alive.
     */
    private static final int tabPageLimit = 5;
    /**
     * Set in onCreate and cleared by the next onResume, so only the first resume after creation
     * delays populateProducts.
     */
    public static boolean isOnCreate;
    /**
     * A TreeMap, so its keys iterate in ascending order. populateSearchProducts replaces the whole
     * map with each search result.
     */
    private Map<Integer, List<Product>> productsByRelevancy = new TreeMap<Integer, List<Product>>();
    /**
     * Local broadcast actions registered in onResume; productsLoadedSuccessReceiver listens on the
     * first and productsLoadedFailReceiver on the second.
     */
    public String broadcastMessage = "fenlarex_products_loaded";
    public String broadcastFailedMessage = "fenlarex_products_not_loaded";
    private Intent intent;
    /**
     * True only when the launch intent's action extra equals "search". It makes onResume open the
     * search path and makes Back leave the screen instead of just closing the overlay.
     */
    boolean launchedForSearch;
    private ProductCategoryPagerAdapter productCategoryPagerAdapter;
    private SlowViewPager categoryViewPager;
    SearchView searchView;
    SearchManager searchManager;
    private SearchListFragment searchListFragment;
    private CartHelper cartHelper;
    private ProductHelper productHelper;
    ProductListAdapter productListAdapter;
    private Button retryButton;
    private ActionBar actionBar;
    private ProgressWheel progressBar;
    private Boolean check = false;

    /**
     * Returns the field's current map itself. A caller keeping this reference still sees old
     * results after populateSearchProducts assigns a new map.
     */
    public Map<Integer, List<Product>> getProductsByRelevancy() {
        return productsByRelevancy;
    }

    /**
     * Depends on the row layout: the button's grandparent is the row view and its
     * great-grandparent is the ListView. The row's position gives the Product, one unit is added,
     * and the row's count and cost texts are refreshed from CartHelper.
     */
    public void addToCartButtonClickHandler(View v) {
        final ListView productListView = (ListView) v.getParent().getParent().getParent();
        int position = productListView.getPositionForView((View) v.getParent().getParent());
        Product product = (Product) productListView.getItemAtPosition(position);
        cartHelper.addProductToCart(product.getProductId(), 1);
        View productView = (View) v.getParent().getParent();
        TextView productCountText = (TextView) productView.findViewById(R.id.productCount);
        productCountText.setText(String.valueOf(cartHelper.getCountOfProductById(product.getProductId())));
        TextView productCostInCartText = (TextView) productView.findViewById(R.id.productCostInCart);
        float productCostInCart = cartHelper.getProductCostInCart(product.getProductId());
        productCostInCartText.setVisibility(View.VISIBLE);
        // One decimal place in the default locale, e.g. a cost of 37.5 shows as "Rs 37.5".
        productCostInCartText.setText("Rs " + String.format("%.1f", productCostInCart));
        cartHelper.showCart(this);

        MixPanelAnalytics.modifyCartEvent(this, product, 1, "add");
    }

    /**
     * Mirrors the add handler, but hides the cart bar once the cart total reaches zero and hides
     * the row's cost when this product's count is zero.
     */
    public void removeFromCartButtonClickHandler(View v) {
        final ListView productListView = (ListView) v.getParent().getParent().getParent();
        int position = productListView.getPositionForView((View) v.getParent().getParent());
        Product product = (Product) productListView.getItemAtPosition(position);
        cartHelper.removeProductFromCart(product.getProductId(), 1);
        if (cartHelper.getTotalNoOfItemsInCart() == 0) {
            cartHelper.hideCart(this);
        } else {
            cartHelper.showCart(this);
        }
        View productView = (View) v.getParent().getParent();
        TextView productCountText = (TextView) productView.findViewById(R.id.productCount);
        productCountText.setText(String.valueOf(cartHelper.getCountOfProductById(product.getProductId())));
        TextView productCostInCartText = (TextView) productView.findViewById(R.id.productCostInCart);
        float productCostInCart = cartHelper.getProductCostInCart(product.getProductId());
        productCostInCartText.setText("Rs " + String.format("%.1f", productCostInCart));
        if (cartHelper.getCountOfProductById(product.getProductId()) > 0) {
            productCostInCartText.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so the row keeps its layout space when the cost is
            // hidden.
            productCostInCartText.setVisibility(View.INVISIBLE);
        }

        MixPanelAnalytics.modifyCartEvent(this, product, 1, "remove");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean toReturn;
        switch (id) {
            // The Up arrow closes the screen, with the reverse of the slide animation used on
            // entry in onCreate.
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                toReturn = true;
                break;
            default:
                toReturn = super.onOptionsItemSelected(item);
        }
        return toReturn;
    }

    /**
     * Runs once per instance, before onResume. It sets up the layout and action bar, decides
     * search mode, and asks for the options menu so that searchView exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MixPanelAnalytics.trackEvent(getApplicationContext(), MixPanelConstants.MixPanelEvent.in_catalog_screen, new JSONObject());
        // onResume reads and clears this flag to delay the first populateProducts.
        isOnCreate = true;
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        setContentView(R.layout.activity_productcatalog);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.checkout_actionbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.icons_arrow_back);
        retryButton = (Button) findViewById(R.id.buttonRetry);
        progressBar = (ProgressWheel) getWindow().getDecorView().findViewById(R.id.progressBar);
        intent = getIntent();
        try {
            // getStringExtra returns null when the extra is absent, and calling equals on null
            // throws; the catch then treats the launch as a normal catalogue launch.
            launchedForSearch = intent.getStringExtra(MainActivity.ACTION_MESSAGE).equals("search");
        } catch (Exception e) {
            launchedForSearch = false;
        }
        // Copies the per-launch choice into the shared static, which the broadcast receivers read
        // later.
        isSearchView = launchedForSearch;
        openOptionsMenu();
        // Requests that the menu be rebuilt, which runs onCreateOptionsMenu and creates
        // searchView. Until then, cancelSearch does nothing because searchView is null.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.productcatalog_menu, menu);
        // Ties the menu's SearchView to this activity's searchable configuration and routes every
        // way of closing a search to cancelSearch.
        searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView =
                (SearchView) menu.findItem(R.id.product_search).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        // The close (X) button clears the search, and so does the SearchManager cancel callback
        // below.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelSearch();
            }
        });
        searchManager.setOnCancelListener(new SearchManager.OnCancelListener() {
            @Override
            public void onCancel() {
                cancelSearch();
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                isSearchView = true;
                searchText = s;
                // && binds before ||, so a search runs when the text is non-empty or when the
                // launch asked for search. Example: deleting the last letter gives "", which calls
                // cancelSearch on a normal launch but an empty search on a search launch.
                if (!searchText.equals("") && searchText != null || "search".equals(intent.getStringExtra(MainActivity.ACTION_MESSAGE))) {
                    isSearchView = true;
                    populateSearchProducts();
                } else {
                    isSearchView = false;
                    cancelSearch();
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                isSearchView = true;
                searchText = s;
                populateSearchProducts();
                return true;
            }
        });
        searchView.setQueryHint("Search products...");
        // Clicking the view, keeping it expanded and requesting focus make the search field ready
        // for typing as soon as the menu is built.
        searchView.performClick();
        searchView.setIconifiedByDefault(false);
        searchView.requestFocus();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Hides the soft keyboard using the window token of the view with id content. If that view is
     * missing, the NullPointerException is swallowed and nothing happens.
     */
    public void hideKeyBoard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(findViewById(R.id.content).getWindowToken(), 0);
            }
        } catch (NullPointerException e) {
        }
    }

    public void customizeSearchView() {
        int searchPlateId = android.support.v7.appcompat.R.id.search_plate;

        searchView.findViewById(searchPlateId);
        // Converts 100 dp to pixels for the current screen, e.g. 200 px at a density of 2.0, and
        // uses it as the maximum width of the search view.
        float wt_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());

        searchView.setBackgroundResource(R.drawable.underline);
        searchView.setMaxWidth((int) wt_px);
        searchView.bringToFront();
    }

    /**
     * Builds the category tabs once products are loaded. Otherwise it shows the progress wheel,
     * and starts a fetch only when the helper status is START; a fetch already in progress is left
     * to finish and announce itself by broadcast.
     */
    public void populateProducts() {
        try {
            if (productHelper.isProductsLoaded()) {
                // Creates fresh adapters before any branch below, so even the failure and empty
                // cases get a new empty list adapter.
                initializeCategoryAdapters();
                if (!productHelper.isFetchedSuccess()) {
                    // When a fetch failed, ProductHelper handles the status. The early return also
                    // skips the cancelSearch call at the end.
                    productHelper.handleStatus(this);
                    return;
                } else if (productHelper.isProductsEmpty()) {
                    // With no products, the pager and tabs are still attached, the cart bar is
                    // hidden, and a dialog offers to change the locality.
                    categoryViewPager.setAdapter(productCategoryPagerAdapter);
                    categoryViewPager.setOffscreenPageLimit(tabPageLimit);
                    productCategoryPagerAdapter.notifyDataSetChanged();
                    SlidingTabLayout categoryTabs = (SlidingTabLayout) findViewById(R.id.categoryTabs);
                    categoryTabs.setCustomTabView(R.layout.activity_tab, R.id.tabText);
                    categoryTabs.setViewPager(categoryViewPager);
                    cartHelper.hideCart(this);
                    showProductsNotAvailable();
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    categoryViewPager.setAdapter(productCategoryPagerAdapter);
                    categoryViewPager.setOffscreenPageLimit(tabPageLimit);
                    productCategoryPagerAdapter.notifyDataSetChanged();
                    SlidingTabLayout categoryTabs = (SlidingTabLayout) findViewById(R.id.categoryTabs);
                    categoryTabs.setCustomTabView(R.layout.activity_tab, R.id.tabText);
                    categoryTabs.setViewPager(categoryViewPager);
                    // The cart bar is shown only when the cart holds at least one item.
                    if (cartHelper.getTotalNoOfItemsInCart() == 0) {
                        cartHelper.hideCart(this);
                    } else {
                        cartHelper.showCart(this);
                    }
                    progressBar.setVisibility(View.GONE);
                }
            } else {
                if (productHelper.getProductsStatus() == ProductHelper.Status.START) {
                    progressBar.setVisibility(View.VISIBLE);
                    ProductApiHandler.getProductsByLocality(this, null);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
            // Runs on every path except the failed fetch, so a search overlay left open is closed
            // and the category list is shown.
            cancelSearch();
        } catch (NullPointerException e) {
        }
    }

    /**
     * Shown by onResume when no location is set. It is not cancelable, so the user must choose Ok,
     * which opens LocationActivity, or Cancel, which opens FireBaseChatActivity.
     */
    public void showLocalityNotSet() {
        try {
            // The analytics call sits in its own try block, so a tracking failure cannot stop the
            // dialog from showing.
            JSONObject mixpanelEventParams = new JSONObject();
            MixPanelAnalytics.trackEvent(getApplicationContext(), MixPanelConstants.MixPanelEvent.no_location_product_list, mixpanelEventParams);
        } catch (Exception e) {
        }
        new MaterialDialog.Builder(this)
                .title("Error")
                .content("We are not able to detect the location. Please select a location.")
                .positiveText("Ok")
                .negativeText("Cancel")
                .cancelable(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        Intent intent = new Intent(ProductListActivity.this, LocationActivity.class);
                        ProductListActivity.this.startActivity(intent);
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        Intent intent = new Intent(ProductListActivity.this, FireBaseChatActivity.class);
                        ProductListActivity.this.startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * Shown by populateProducts when the loaded catalogue is empty. Its buttons lead to the same
     * two screens as showLocalityNotSet, but each one dismisses the dialog first.
     */
    public void showProductsNotAvailable() {
        try {
            JSONObject mixpanelEventParams = new JSONObject();
            MixPanelAnalytics.trackEvent(getApplicationContext(), MixPanelConstants.MixPanelEvent.no_product_in_locality_productactivity, mixpanelEventParams);
        } catch (Exception e) {
        }
        new MaterialDialog.Builder(this)
                .title("Error")
                .content("We are not able to find the products in your locality. Please change the locality.\n\nNote: Changing locality will empty your cart")
                .positiveText("Ok")
                .negativeText("Cancel")
                .cancelable(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        Intent intent = new Intent(ProductListActivity.this, LocationActivity.class);
                        ProductListActivity.this.startActivity(intent);
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {

                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                        Intent intent = new Intent(ProductListActivity.this, FireBaseChatActivity.class);
                        ProductListActivity.this.startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * Runs on every return to the screen. Without a location set, it only shows the dialog: no
     * receivers are registered and no helpers are initialized.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Keeps the flag's value for this call and clears it, so only the first resume after
        // onCreate takes the delayed branch below.
        boolean tempIsOnCreate = isOnCreate;
        isOnCreate = false;
        DateChangeHelper.checkDateChange(this);
        if (!(LocationHelper.getInstance(getApplicationContext()).isLocationSet())) {
            showLocalityNotSet();
        } else {
            LocalBroadcastManager.getInstance(this).registerReceiver(productsLoadedSuccessReceiver,
                    new IntentFilter(broadcastMessage));
            LocalBroadcastManager.getInstance(this).registerReceiver(productsLoadedFailReceiver,
                    new IntentFilter(broadcastFailedMessage));
            initialize();
            // Sets the cart bar from the cart contents only when products are already loaded;
            // otherwise populateProducts sets it once they arrive.
            if (productHelper.isProductsLoaded()) {
                if (cartHelper.getTotalNoOfItemsInCart() == 0) {
                    cartHelper.hideCart(this);
                } else {
                    cartHelper.showCart(this);
                }
            }
            if (launchedForSearch) {
                isSearchView = true;
                // A search launch starts with an empty query each time the screen resumes.
                searchText = "";
                populateSearchProducts();
            } else {
                if (tempIsOnCreate) {
                    Handler handler = new Handler();
                    // Runs populateProducts on the main thread 100 ms later, so the first build
                    // happens after the layout and menu setup that follows onCreate.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    populateProducts();
                                }
                            });
                        }
                    }, 100);
                } else {
                    populateProducts();
                }
                // Stops the search view from taking focus when no search is active.
                if (!isSearchView && searchView != null) {
                    searchView.setFocusable(false);
                }
            }

            RelativeLayout cartView = (RelativeLayout) findViewById(R.id.cartView);
            ImageButton cartImageButton = (ImageButton) findViewById(R.id.cartSaveBtn);
            // The cart bar and its button both open checkout. The listeners are set again on every
            // resume, replacing the previous ones.
            cartView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent checkout = new Intent(ProductListActivity.this, CheckoutActivity.class);
                    startActivityForResult(checkout, CHECKOUT_REQUEST);
                }
            });
            cartImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent checkout = new Intent(ProductListActivity.this, CheckoutActivity.class);
                    startActivityForResult(checkout, CHECKOUT_REQUEST);
                }
            });
        }
    }

    /**
     * On screens larger than LARGE, the size bits are lowered to LARGE just for the parent call,
     * so the menu opens as it would on a large screen. The saved value is restored right after the
     * call.
     */
    @Override
    public void openOptionsMenu() {
        Configuration config = getResources().getConfiguration();
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int originalScreenLayout = config.screenLayout;
            // This assignment replaces the whole screenLayout value, not only its size bits, until
            // the restore on the next line but one.
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }

    /**
     * Fills productsByRelevancy for the current searchText and shows it in a new
     * SearchListFragment over the hidden category list. Each call, for example each keystroke from
     * "ap" to "app", swaps in a fresh fragment.
     */
    public void populateSearchProducts() {
        try {
            openOptionsMenu();
            if (productHelper.isProductsLoaded()) {
                if (!productHelper.isFetchedSuccess()) {
                    productHelper.handleStatus(this);
                } else {
                    productsByRelevancy = productHelper.getMatchedProductsByRelevancy(searchText);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    if (searchListFragment != null) {
                        fragmentTransaction.remove(searchListFragment);
                    }
                    // The new fragment is built after productsByRelevancy has been reassigned, so
                    // it can read the new results through getProductsByRelevancy.
                    searchListFragment = SearchListFragment.newInstance();
                    fragmentTransaction.replace(R.id.search_products_list, searchListFragment);
                    fragmentTransaction.commit();
                    // INVISIBLE keeps the category list's layout in place under the search
                    // results; cancelSearch makes it visible again.
                    findViewById(R.id.categoryList).setVisibility(View.INVISIBLE);
                }
            } else {
                // When nothing has been fetched, the fetch is started here. The success receiver
                // then comes back here while isSearchView is set.
                if (productHelper.getProductsStatus() == ProductHelper.Status.START) {
                    progressBar.setVisibility(View.VISIBLE);
                    ProductApiHandler.getProductsByLocality(this, null);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receivers are registered again in onResume on every resume, so unregistering here
        // keeps registrations from piling up. LocalBroadcastManager ignores a receiver that is not
        // registered, so repeating this in onDestroy is harmless.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(productsLoadedSuccessReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(productsLoadedFailReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(productsLoadedSuccessReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(productsLoadedFailReceiver);
    }

    /**
     * Resets the shared search state, closes the results fragment and shows the categories again.
     * It does nothing before the menu has created searchView.
     */
    public void cancelSearch() {
        if (searchView != null) {
            isSearchView = false;
            searchText = "";
            // An empty query is left as it is: setting it again would call onQueryTextChange,
            // which comes back here when the query is cleared.
            if (searchView.getQuery().length() > 0) {
                searchView.setQuery("", false);
            }
            searchView.clearFocus();
            try {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                if (searchListFragment != null) {
                    fragmentTransaction.remove(searchListFragment);
                }
                // commit throws IllegalStateException once the activity state has been saved. The
                // catch swallows it, and searchListFragment then stays set.
                fragmentTransaction.commit();
                searchListFragment = null;
            } catch (Exception e) {
            }
            // The category list is shown only when products are loaded, so an empty or pending
            // catalogue stays hidden behind the progress wheel.
            if (productHelper.isProductsLoaded()) {
                findViewById(R.id.categoryList).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Back first closes an open search overlay on a normal launch. On a search launch, or with no
     * overlay open, it leaves the screen with the exit animation.
     */
    @Override
    public void onBackPressed() {
        if (searchListFragment != null && !launchedForSearch) {
            cancelSearch();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    /**
     * Fires when the product fetch completes and continues whichever view was active, as given by
     * the static isSearchView at that moment. On the catalogue path it runs initialize again
     * before rebuilding.
     */
    public BroadcastReceiver productsLoadedSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            progressBar.setVisibility(View.INVISIBLE);
            if(isSearchView)
            {
                populateSearchProducts();
            }
            else
            {
                initialize();
                populateProducts();
            }
        }
    };

    /**
     * Takes the same path as the success receiver. The populate methods then follow
     * ProductHelper's state, which sends a failed fetch to handleStatus.
     */
    public BroadcastReceiver productsLoadedFailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            progressBar.setVisibility(View.INVISIBLE);
            if(isSearchView)
            {
                populateSearchProducts();
            }
            else
            {
                initialize();
                populateProducts();
            }
        }
    };

    /**
     * Creates an empty product list adapter, hands it to ProductHelper, and builds a new pager
     * adapter. This method does not attach the pager adapter; populateProducts does that.
     */
    public void initializeCategoryAdapters() {
        productListAdapter = new ProductListAdapter(this, new ArrayList<Product>(), false);
        productHelper.setProductListAdapter(productListAdapter);
        categoryViewPager = (SlowViewPager) findViewById(R.id.categoryPager);
        productCategoryPagerAdapter = new ProductCategoryPagerAdapter(getSupportFragmentManager(), this);
        categoryViewPager.setOffscreenPageLimit(tabPageLimit);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Called on each resume with a location set, and before each rebuild by a receiver. It
     * refreshes the intent and progress wheel, gets the helper singletons and recalculates the
     * cart totals.
     */
    private void initialize() {
        progressBar = (ProgressWheel) getWindow().getDecorView().findViewById(R.id.progressBar);
        intent = getIntent();
        productHelper = ProductHelper.getInstance(getApplicationContext());
        cartHelper = CartHelper.getInstance(getApplicationContext());
        cartHelper.calculateCart();
    }

    /**
     * Runs for any request code and result. It keeps the search view from grabbing focus, and so
     * from raising the keyboard, after returning from checkout.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (searchView != null) {
            searchView.setFocusable(false);
        }
    }
}
