/*
 * Keeps the product catalogue in memory as one list plus lookup maps by code, by id and by
 * category, and restores that list from a Gson-encoded JSON string in private preferences whenever
 * the in-memory list is found empty. setProducts is the single place that replaces the list and
 * rebuilds every map from it. getProducts lazily triggers that restore and marks the status
 * SUCCESS when it finds data. Other methods run on the payment screen when the server reports
 * changed or unavailable products: each shows a dialog, refetches products through
 * ProductApiHandler, and then places the order or returns to checkout.
 */
package in.fenlarex.app.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.android.volley.VolleyError;

import in.fenlarex.app.activity.CheckoutActivity;
import in.fenlarex.app.activity.PaymentActivity;
import in.fenlarex.app.activity.ProductListActivity;
import in.fenlarex.app.adapter.ProductListAdapter;
import in.fenlarex.app.constants.MixPanelConstants;
import in.fenlarex.app.model.Product;
import in.fenlarex.app.services.ProductApiHandler;
import in.fenlarex.app.utilities.ProgressWheel;
import in.fenlarex.app.utilities.VolleyCallBackInterface;
import in.instafresh.app.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Process-wide cache of the product catalogue, backed by the "list" entry in the
 * "fenlarex_products_list" preferences, with lookup maps by code, by id and by category rebuilt
 * together in setProducts.
 */
public class ProductHelper {

    /**
     * Only stored and handed back here, so screens can share the same adapter through the
     * singleton.
     */
    private ProductListAdapter productListAdapter;

    private Context appContext;

    /**
     * Holds the catalogue JSON under "list" and the smart-product string under "smartlist".
     */
    SharedPreferences productPrefs;

    /**
     * Both maps stay null until setProducts or clearProducts assigns them, so lookups before then
     * throw.
     */
    private Map<String, Product> productsCode;
    private Map<String, Product> productsID;
    private static ProductHelper mInstance;

    private List<Product> productsList = new ArrayList<>();
    /**
     * Each entry is used as a regular expression that must match a whole product code; see
     * getFilteredSmartProducts.
     */
    private List<String> smartProductsList = new ArrayList<>();
    private Map<Integer, List<Product>> productsByCategory = new HashMap<>();
    /**
     * A TreeSet, so ids iterate in ascending order and repeated ids are kept once; setProducts
     * resets it, clearProducts does not.
     */
    private Set<Integer> categoryIds = new TreeSet<>();
    /**
     * Filled only in the constructor, with fixed titles for category ids 1 to 6.
     */
    private Map<Integer, String> categoryTitlesMap = new HashMap<>();
    private Map<Integer, String> categoryTitlesCap = new HashMap<>();

    /**
     * Changed here only when getProducts restores a non-empty list; every other transition comes
     * from callers through setSuccessStatus.
     */
    private Status productsStatus = Status.START;

    public enum Status {
        START,
        PROGRESS,
        SUCCESS,
        FAIL
    }

    public void setSuccessStatus(Status status) {
        productsStatus = status;
    }

    public boolean isFetchedSuccess(){
        return productsStatus == Status.SUCCESS;
    }

    public Status getIsSuccessStatus(){
        return productsStatus;
    }

    public Set getCategoryIds(){
        return categoryIds;
    }

    public Map<Integer, String> getCategoryTitlesMap() {
        return categoryTitlesMap;
    }

    public Map<Integer, String> getCategoryTitlesCap() {
        return categoryTitlesCap;
    }

    public Status getProductsStatus(){
        return productsStatus;
    }

    /**
     * Any status other than SUCCESS shows the retry dialog, including START and PROGRESS while a
     * fetch may still be running.
     */
    public void handleStatus(Context context){
        if(!isFetchedSuccess()) {
            showRetryDialog(context);
        }
    }

    /**
     * The message must be a JSON object whose "costchanged" and "notavailable" members are both
     * present as strings, and the context must be a PaymentActivity, since both buttons cast it.
     */
    public void handleProductsChangedBeforePlacingOrder(final Context context, final String message){
        JsonParser parser = new JsonParser();
        JsonObject o = (JsonObject)parser.parse(message);
        String title = "";
        String body = "";
        if(!o.get("costchanged").getAsString().isEmpty())
            title = "Some of the products cost might have been changed.";
        if(!o.get("notavailable").getAsString().isEmpty()) {
            title += "Following products are not available anymore.";
            body = o.get("notavailable").getAsString();
        }
        // Either button refetches products first; the positive one goes on to place the order, and
        // the negative one goes back to checkout.
        new AlertDialogWrapper.Builder(context)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton("Proceed with the order?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((PaymentActivity)context).progressBar.setVisibility(View.VISIBLE);
                        VolleyCallBackInterface volleyCallBack = new VolleyCallBackInterface() {
                            @Override
                            public void successCallback(Object response) {
                                // Runs only after the product fetch succeeds, so the cart is
                                // recalculated before placeOrder is called.
                                CartHelper.getInstance(appContext).calculateCart();
                                ((PaymentActivity)context).placeOrder();
                            }

                            @Override
                            public void failureCallback(VolleyError error) {
                                // On failure the progress bar is hidden again, so the user can
                                // retry from the payment screen.
                                Snackbar failSnackbar = Snackbar.make(((PaymentActivity)context).findViewById(android.R.id.content), "Network connection problem. Please check the internet connectivity.",
                                        Snackbar.LENGTH_LONG);
                                View view = failSnackbar.getView();
                                view.setBackgroundColor(Color.RED);
                                TextView text = (TextView) view.findViewById(R.id.snackbar_text);
                                text.setTextColor(Color.WHITE);
                                failSnackbar.show();
                                ((PaymentActivity)context).progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void otherCallback() {
                            }
                        };
                        ProductApiHandler.getProductsByLocality(context, volleyCallBack);
                    }
                })
                .setNegativeButton("Go to cart", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((PaymentActivity) context).showNonCancelableProgressBar();
                        // Success and failure both lead to checkout, so the refetch only decides
                        // when the screen closes.
                        VolleyCallBackInterface volleyCallBack = new VolleyCallBackInterface() {
                            @Override
                            public void successCallback(Object response) {
                                Intent intent = new Intent(context, CheckoutActivity.class);
                                // CLEAR_TOP brings back an existing CheckoutActivity, and
                                // finishing PaymentActivity removes the payment screen from the
                                // back stack.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                context.startActivity(intent);
                                (((PaymentActivity) context)).finish();
                            }

                            @Override
                            public void failureCallback(VolleyError error) {
                                Intent intent = new Intent(context, CheckoutActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                context.startActivity(intent);
                                (((PaymentActivity) context)).finish();
                            }

                            @Override
                            public void otherCallback() {
                            }
                        };
                        ProductApiHandler.getProductsByLocality(context, volleyCallBack);
                    }
                })
                .show();
    }


    /**
     * Builds the same title and body as the order variant and has the same preconditions, but
     * offers only a return to the cart.
     */
    public void handleProductsChangedBeforeApplyingCoupon(final Context context, final String message){
        JsonParser parser = new JsonParser();
        JsonObject o = (JsonObject)parser.parse(message);
        String title = "";
        String body = "";
        if(!o.get("costchanged").getAsString().isEmpty())
            title = "Some of the products cost might have been changed.";
        if(!o.get("notavailable").getAsString().isEmpty()) {
            title += "Following products are not available.";
            body = o.get("notavailable").getAsString();
        }
        // An analytics failure is swallowed, so the dialog is still shown.
        try {
            JSONObject eventProperties = new JSONObject();
            eventProperties.put("detail",title +" "+body);
            MixPanelAnalytics.trackEvent(context.getApplicationContext(), MixPanelConstants.MixPanelEvent.product_unavailable_checkout,eventProperties);
        }
        catch (Exception ex) {
            // Do nothing
        }
        new AlertDialogWrapper.Builder(context)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton("Go to cart.", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    // This runs on every dismissal, whether from the button or otherwise, so the
                    // refetch and the move to checkout are not tied to the button alone.
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ((PaymentActivity) context).showNonCancelableProgressBar();
                        VolleyCallBackInterface volleyCallBack = new VolleyCallBackInterface() {
                            @Override
                            public void successCallback(Object response) {
                                Intent intent = new Intent(context, CheckoutActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                context.startActivity(intent);
                                (((PaymentActivity) context)).finish();
                            }

                            @Override
                            public void failureCallback(VolleyError error) {
                                Intent intent = new Intent(context, CheckoutActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                context.startActivity(intent);
                                (((PaymentActivity) context)).finish();
                            }

                            @Override
                            public void otherCallback() {
                            }
                        };
                        ProductApiHandler.getProductsByLocality(context, volleyCallBack);
                    }
                })
                .show();
    }
    /**
     * Reads only when a stored string exists, so an empty preference never reaches Gson.
     */
    public void syncFromPreferences(){
        if(!isProductsEmpty()){
            String productsString = productPrefs.getString("list", "");
            // Only fields marked with @Expose are read, so other Product fields keep their default
            // values.
            Gson gson = new GsonBuilder().serializeNulls()
                    .excludeFieldsWithoutExposeAnnotation()
                    .create();
            Type productsListType = new TypeToken<ArrayList<Product>>(){}.getType();
            List<Product> products = gson.fromJson(productsString, productsListType);
            // Rebuilds every lookup map from the decoded list; an empty one leaves the list empty,
            // as setProducts would come back here through getProducts.
            if (products.size() != 0) {
                setProducts(products);
            }
        }
    }

    /**
     * Needs setProducts or clearProducts to have run first; an unknown id gives null.
     */
    public Product getProductById(String id) {
        return productsID.get(id);
    }

    public Product getProductByCode(String code) {
        return productsCode.get(code);
    }

    /**
     * The analytics event is best-effort: any exception while building or sending it is ignored.
     */
    public void showRetryDialog(final Context context){
        try {
            JSONObject eventProperties = new JSONObject();
            eventProperties.put("detail","");
            MixPanelAnalytics.trackEvent(context.getApplicationContext(),MixPanelConstants.MixPanelEvent.product_load_network_error,eventProperties);
        }
        catch (Exception ex) {
            // Do nothing
        }
        new AlertDialogWrapper.Builder(context)
                .setTitle("Error")
                .setMessage("There was network error connection problem. Please retry")
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // A null callback means nothing here is told about the outcome; the status
                        // has to be updated elsewhere.
                        ProductApiHandler.getProductsByLocality(context, null);
                        try {
                            // The progress wheel appears only when the context is a
                            // ProductListActivity with that view; otherwise the cast or lookup
                            // fails and is ignored.
                            ProgressWheel progressWheel = (ProgressWheel) ((ProductListActivity) context).getWindow().getDecorView().findViewById(R.id.progressBar);
                            progressWheel.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                        }
                    }
                })
                .show();
    }

    /**
     * commit writes synchronously on the calling thread; the in-memory list is not changed until
     * getProducts reloads it or setProducts is called.
     */
    public void saveProducts(String productList) {
        SharedPreferences.Editor editor = productPrefs.edit();
        editor.putString("list", productList);
        editor.commit();
    }

    public void saveSmartProducts(String shortCodeIds) {
        SharedPreferences.Editor editor = productPrefs.edit();
        editor.putString("smartlist", shortCodeIds);
        editor.commit();
    }

    /**
     * Lists a product under each of its category ids, so a product in categories 1 and 5 appears
     * in both lists. The map is rebuilt on each call, but categoryIds only grows here.
     */
    public void initializeProductsByCategory(){
        productsByCategory = new HashMap<>();
        for (Product product : getProducts()) {
            List<Integer> categoryIds = product.getCategoryIds();
            for (Integer categoryId : categoryIds) {
                this.categoryIds.add(categoryId);
                List<Product> categoryProducts = productsByCategory.get(categoryId);
                if (categoryProducts == null)
                    categoryProducts = new ArrayList<>();
                categoryProducts.add(product);
                productsByCategory.put(categoryId, categoryProducts);
            }
        }
    }

    /**
     * productsList must be assigned first because the category pass and both loops read it through
     * getProducts. With an empty list, getProducts tries a restore from preferences, which may
     * replace it again.
     */
    public void setProducts(List<Product> products) {
        productsList = products;
        categoryIds = new TreeSet<>();
        initializeProductsByCategory();
        productsCode = new HashMap<>();
        // When two products share a code or an id, the one later in the list wins in that map.
        for (Product product : getProducts()) {
            productsCode.put(product.getCode(), product);
        }
        productsID = new HashMap<>();
        for (Product product : getProducts()) {
            productsID.put(product.getProductId(), product);
        }
    }

    public void setSmartProducts(List<String> products) {
        smartProductsList = products;
    }

    /**
     * Results follow the order of the smart-id list, and a product matched by two patterns is
     * added twice.
     */
    public List<Product> getFilteredSmartProducts() {
        List<Product> smartProducts = new ArrayList<>();
        for(String smartId: smartProductsList) {
            for(Product product: getProducts()) {
                if(product.getCode().matches(smartId))
                    smartProducts.add(product);
            }
        }
        return smartProducts;
    }

    /**
     * An empty list triggers a restore from preferences, so after clearProducts the stored
     * catalogue comes back unless deleteProductsFromSharedPreferences ran first.
     */
    public List<Product> getProducts() {
        if(productsList.size() == 0) {
            syncFromPreferences();
            if(productsList.size() != 0) {
                setSuccessStatus(Status.SUCCESS);
            }
        }
        return productsList;
    }

    /**
     * Keeps the application context of the first call for the life of the process; later contexts
     * are ignored.
     */
    public static synchronized ProductHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance =
                    new ProductHelper(context);
        }
        return mInstance;
    }

    /**
     * Checks the stored preference, not the in-memory list.
     */
    public boolean isProductsEmpty() {
        return productPrefs.getString("list","").equals("");
    }

    public ProductHelper(Context context) {
        appContext = context.getApplicationContext();
        productPrefs = appContext.getSharedPreferences("fenlarex_products_list", Context.MODE_PRIVATE);
        categoryTitlesMap.put(2,"Vegetables");
        categoryTitlesMap.put(1,"Fruits");
        categoryTitlesMap.put(5,"Bakery");
        categoryTitlesMap.put(4,"Dairy");
        categoryTitlesMap.put(3,"Meat");
        categoryTitlesMap.put(6,"Organic");

        categoryTitlesCap.put(2,"VEGETABLES");
        categoryTitlesCap.put(1,"FRUITS");
        categoryTitlesCap.put(5,"BAKERY");
        categoryTitlesCap.put(4,"DAIRY");
        categoryTitlesCap.put(3,"MEAT");
        categoryTitlesCap.put(6,"ORGANIC");
        // getProducts may already have built the category map through setProducts; rebuilding it
        // again leaves the same result, because the map is replaced and the id set ignores
        // duplicates.
        getProducts();
        initializeProductsByCategory();
    }

    public void setProductListAdapter(ProductListAdapter productListAdapter) {
        this.productListAdapter = productListAdapter;
    }

    public ProductListAdapter getProductListAdapter() {
        return productListAdapter;
    }

    /**
     * True once a fetch has ended either way, so callers can stop waiting even on FAIL.
     */
    public boolean isProductsLoaded() {
        return this.productsStatus == Status.SUCCESS || productsStatus == Status.FAIL;
    }

    /**
     * Groups products by edit distance between name and key in a TreeMap, so iteration yields the
     * closest groups first.
     */
    public Map<Integer, List<Product>> getMatchedProductsByRelevancy(String searchKey) {
        Map<Integer, List<Product>> fetchedProducts = new TreeMap<>();
        for (Product product : getProducts()) {
            // An empty key matches everything, and all products go under key 0 in list order.
            if(searchKey.isEmpty()) {
                List<Product> fetchedProductsForRelevancy = fetchedProducts.get(0);
                if (fetchedProductsForRelevancy == null)
                    fetchedProductsForRelevancy = new ArrayList<Product>();
                fetchedProductsForRelevancy.add(product);
                fetchedProducts.put(0, fetchedProductsForRelevancy);
                continue;
            }

            int distance = LevenshteinDistance.getLevenshteinDistance(product.getName(), searchKey);
            // A product is kept if either lowered string contains the other, or the distance is at
            // most 2. With key "app", "Apple" is kept through containment and filed under its
            // distance, which may be above 2.
            if(product.getName().toLowerCase().contains(searchKey.toLowerCase()) || (searchKey.toLowerCase().contains(product.getName().toLowerCase())) || distance <= 2){
                List<Product> fetchedProductsForRelevancy = fetchedProducts.get(distance);
                if(fetchedProductsForRelevancy == null)
                    fetchedProductsForRelevancy = new ArrayList<Product>();
                fetchedProductsForRelevancy.add(product);
                fetchedProducts.put(distance, fetchedProductsForRelevancy);
            }
        }
        return fetchedProducts;
    }

    /**
     * A category with no products gives null, because HashMap.get returns null and does not throw
     * for a missing key.
     */
    public List<Product> getProductsByCategory(int categoryId) {
        List<Product> categoryProducts;
        try {
            categoryProducts = productsByCategory.get(categoryId);
        }
        catch (NullPointerException ex) {
            categoryProducts = new ArrayList<>();
        }
        catch (Exception ex) {
            categoryProducts = new ArrayList<>();
        }
        return categoryProducts;
    }

    /**
     * Leaves the in-memory list and maps as they are.
     */
    public void deleteProductsFromSharedPreferences() {
        SharedPreferences.Editor editor = productPrefs.edit();
        editor.remove("list");
        editor.remove("smartlist");
        editor.commit();
    }

    /**
     * Leaves categoryIds, the status and stored preferences unchanged.
     */
    public void clearProducts() {
        productsList = new ArrayList<>();
        smartProductsList = new ArrayList<>();
        productsID = new HashMap<>();
        productsCode = new HashMap<>();
        productsByCategory = new HashMap<>();
    }
}
