/*
 * Keeps the shopping cart in several private SharedPreferences files: item counts per product id,
 * chosen options, the server-side cart id, the coupon code and a delivery-charge table.
 * calculateCart rebuilds the item and cost totals from the stored counts, and it prices each
 * product through ProductHelper. addProductToCart and removeProductFromCart write the counts and
 * also adjust those totals in place. getPayableCost combines the cost total with a coupon discount
 * that is held only in memory and with a delivery charge looked up from the stored table. The
 * coupon and cart-view methods cast the given Context to PaymentActivity or AppCompatActivity, so
 * they must be called with such an activity.
 */
package in.fenlarex.app.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import in.fenlarex.app.activity.PaymentActivity;
import in.fenlarex.app.model.Product;
import in.instafresh.app.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CartHelper {

    private static CartHelper cartHelper = null;

    /**
     * Maps each product id to the number of units in the cart; calculateCart and getProductIds
     * treat every entry as a cart line.
     */
    public SharedPreferences sharedPrefs;
    public SharedPreferences couponSharedPreferences;
    /**
     * Holds the server-side cart id under one key, with -1 meaning no cart exists.
     */
    public SharedPreferences cartSharedPreferences;
    public SharedPreferences optionsSharedPreferences;
    /**
     * Only clear() touches this file; nothing shown reads or writes its entries.
     */
    public SharedPreferences optionsKeysSharedPreferences;
    /**
     * Holds the delivery table: each key is an order amount written as text and each value is the
     * int charge for totals up to that amount.
     */
    public SharedPreferences deliveryChargePreferences;

    /**
     * These totals are a cache of the stored counts; calculateCart rebuilds them, and the add and
     * remove methods adjust them step by step.
     */
    private int totalItemsInCart = 0;
    private float totalCost = 0;
    /**
     * The discount is never persisted, so a new process starts at 0 even when a coupon code is
     * still stored.
     */
    private float discount = 0;
    private Context context;

    private CartHelper(Context context) {
        sharedPrefs = context.getSharedPreferences("cart",Context.MODE_PRIVATE);
        couponSharedPreferences = context.getSharedPreferences("coupon",Context.MODE_PRIVATE);
        cartSharedPreferences = context.getSharedPreferences("cart_id", Context.MODE_PRIVATE);
        optionsSharedPreferences = context.getSharedPreferences("cart_options",Context.MODE_PRIVATE);
        optionsKeysSharedPreferences = context.getSharedPreferences("cart_options_keys",Context.MODE_PRIVATE);
        deliveryChargePreferences  = context.getSharedPreferences("delivery",Context.MODE_PRIVATE);
        this.context = context.getApplicationContext();
        // Totals are computed once at construction so that getTotalCost is valid before any item
        // is added in this process.
        calculateCart();
    }

    public static CartHelper getInstance(Context context){
        if(cartHelper == null){
            cartHelper = new CartHelper(context);
        }
        return cartHelper;
    }

    /**
     * The context must be a PaymentActivity, because after the amount field of the response is
     * taken as the discount its screen is refreshed and its success text is shown.
     */
    public void handleCouponSuccess(Context context, JsonObject jsonObject){
        float discount = jsonObject.get("amount").getAsFloat();
        CartHelper cartHelper = CartHelper.getInstance(context.getApplicationContext());
        cartHelper.setDiscount(discount);
        ((PaymentActivity)context).refreshScreen();
        ((PaymentActivity)context).successText.setVisibility(View.VISIBLE);
    }

    /**
     * Removes the stored code and resets the in-memory discount, which the two setters keep apart.
     */
    public void clearCouponCode(){
        setCouponCode(null);
        setDiscount(0.0f);
    }

    public void setCouponCode(String coupon){
        SharedPreferences.Editor cartEditor =  couponSharedPreferences.edit();
        cartEditor.putString("coupon",coupon);
        cartEditor.commit();
    }

    public String getCouponCode(){
        return  couponSharedPreferences.getString("coupon", null);
    }

    /**
     * Drops any discount, hides the success text and shows a red snackbar carrying the message
     * field of the response; the context must be a PaymentActivity.
     */
    public void handleCouponFail(Context context, JsonObject jsonObject){
        CartHelper.getInstance(context.getApplicationContext()).setDiscount(0.0f);
        ((PaymentActivity)context).refreshScreen();
        ((PaymentActivity)context).successText.setVisibility(View.INVISIBLE);
        Snackbar snackbar = Snackbar.make(((PaymentActivity)context).findViewById(android.R.id.content), "Coupon is invalid. (" + jsonObject.get("message").getAsString() + ")", Snackbar.LENGTH_SHORT);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(Color.RED);
        TextView txt = (TextView)sbView.findViewById(R.id.snackbar_text);
        txt.setTextColor(Color.WHITE);
        snackbar.show();
    }

    public void setDiscount(float discount) {
        this.discount = discount;
    }

    public float getDiscount(){
        return discount;
    }

    /**
     * For example, a cost of 250, a discount of 50 and a delivery charge of 20 give 220, and a
     * discount above cost plus delivery is clamped to 0.
     */
    public float getPayableCost(){
        float payableCost = getTotalCost() - getDiscount() + getDeliveryCharge();
        if(payableCost < 0){
            payableCost = 0;
        }
        return payableCost;
    }

    /**
     * Lists products with a nonzero count; entries whose product lookup returns null or whose
     * value is not an int are skipped by the catch blocks.
     */
    public List<Integer> getProductIds(){
        Map<String, ?> cartItems = sharedPrefs.getAll();
        List<Integer> productIds = new ArrayList<Integer>();
        for (Map.Entry<String,?> cartItem : cartItems.entrySet()) {
            try {
                Product product = ProductHelper.getInstance(context.getApplicationContext()).getProductById(cartItem.getKey());
                int noOfItems = sharedPrefs.getInt(cartItem.getKey(), 0);
                if (noOfItems != 0) {
                    productIds.add(new Integer(product.getProductId()));
                }
            } catch (NullPointerException e) {

            }
            catch (ClassCastException e){

            }
        }
        return  productIds;
    }

    /**
     * Totals are reset and summed again from the stored counts at each unit's current price,
     * skipping entries that throw NullPointerException or ClassCastException in the same way
     * getProductIds does.
     */
    public void calculateCart(){

        Map<String, ?> cartItems = sharedPrefs.getAll();
        totalItemsInCart = 0;
        totalCost = 0;
        for (Map.Entry<String,?> cartItem : cartItems.entrySet()) {
            try {
                Product product = ProductHelper.getInstance(context.getApplicationContext()).getProductById(cartItem.getKey());
                int noOfItems = sharedPrefs.getInt(cartItem.getKey(), 0);
                totalCost += product.getCost() * noOfItems;
                totalItemsInCart += noOfItems;
         }
         catch (NullPointerException e){

         }
         catch (ClassCastException e){

         }
       }
    }

    /**
     * Empties the counts and both option files and zeroes the totals, but leaves the coupon code,
     * the discount, the cart id and the delivery table unchanged.
     */
    public boolean clear(){
        SharedPreferences.Editor cartEditor =  sharedPrefs.edit();
        cartEditor.clear();
        cartEditor.commit();
        SharedPreferences.Editor optionsEditor =  optionsSharedPreferences.edit();
        optionsEditor.clear();
        optionsEditor.commit();
        SharedPreferences.Editor optionsKeysEditor =  optionsKeysSharedPreferences.edit();
        optionsKeysEditor.clear();
        optionsKeysEditor.commit();
        totalItemsInCart = 0;
        totalCost = 0;
        return true;
    }

    public int getTotalNoOfItemsInCart(){
        // Recalculates first, so the count reflects what is stored rather than the running totals.
        calculateCart();
        return totalItemsInCart;
    }

    public boolean isCartEmpty(){
        return  (getTotalNoOfItemsInCart() == 0);
    }

    public void setCartId(int cartId){
        SharedPreferences.Editor editor = cartSharedPreferences.edit();
        editor.putInt("fenlarex_cart_id", cartId);
        editor.commit();
    }

    public void deleteCart(){
        clear();
        deleteJustCartId();
    }

    /**
     * Clearing the whole file removes the id, so getCartId falls back to -1 and isCartExists
     * becomes false.
     */
    public void deleteJustCartId(){
        SharedPreferences.Editor editor = cartSharedPreferences.edit();
        editor.clear();
        editor.commit();
    }

    public int getCartId(){
        return cartSharedPreferences.getInt("fenlarex_cart_id", -1);
    }

    public boolean isCartExists(){
        return (getCartId() != -1);
    }

    /**
     * The item count is read before the cost because getTotalNoOfItemsInCart recalculates
     * totalCost; a total of 249.5 shows as "Rs 249.5".
     */
    public void showCart(Context currentContext){
        AppCompatActivity container = (AppCompatActivity)currentContext;
        View cartView = container.getWindow().getDecorView().findViewById(R.id.cartView);
        cartView.setVisibility(View.VISIBLE);
        TextView cartItemsText = (TextView)cartView.findViewById(R.id.noOfCartItems);
        int totalItemsInCart = this.getTotalNoOfItemsInCart();
        cartItemsText.setText(String.valueOf(totalItemsInCart));
        ImageView view = (ImageView)cartView.findViewById(R.id.cartBtn);
        TextView totalCostText = (TextView)cartView.findViewById(R.id.totalCost);
        totalCostText.setText("Rs " + String.format("%.1f", this.totalCost));
    }

    /**
     * The count is stored under the id the product reports rather than the id passed in, and the
     * running totals grow by count units at the current price.
     */
    public void addProductToCart(String productId, int count){
        Product product = ProductHelper.getInstance(context.getApplicationContext()).getProductById(productId);
        SharedPreferences prefs =  context.getSharedPreferences("cart", Context.MODE_PRIVATE);
        int productCount = prefs.getInt(product.getProductId(), 0);
        productCount = productCount + count;
        totalItemsInCart += count;
        totalCost += product.getCost() * count;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(product.getProductId(), productCount);
        editor.commit();
    }

    /**
     * Totals shrink only when a stored count exists; removing 3 when 1 is stored lowers the
     * running count by 3, and the stored count and the totals are then clamped at 0.
     */
    public void removeProductFromCart(String productId, int count){
        Product product = ProductHelper.getInstance(context.getApplicationContext()).getProductById(productId);
        SharedPreferences prefs =  context.getSharedPreferences("cart", Context.MODE_PRIVATE);
        int productCount = prefs.getInt(product.getProductId(), 0);
        if(productCount > 0){
            productCount = productCount - count;
            totalItemsInCart -= count;
            totalCost -= product.getCost() * count;
        }
        if(productCount < 0){
            productCount = 0;
        }
        if(totalItemsInCart < 0){
            totalItemsInCart = 0;
        }
        if(totalCost < 0){
            totalCost = 0;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(product.getProductId(),productCount);
        editor.commit();
    }

    public int getCountOfProductById(String productId){
        SharedPreferences prefs =  context.getSharedPreferences("cart", Context.MODE_PRIVATE);
        int productCount = prefs.getInt(productId, 0);
        return productCount;
    }

    /**
     * The stored count is multiplied by the current unit price, so a product with no count costs
     * 0.
     */
    public float getProductCostInCart(String productId){
        int productCount = getCountOfProductById(productId);
        float productCost = productCount * ProductHelper.getInstance(context.getApplicationContext()).getProductById(productId).getCost();
        return productCost;
    }

    public void hideCart(Context currentContext){
        AppCompatActivity container = (AppCompatActivity)currentContext;
        View cartView = container.getWindow().getDecorView().findViewById(R.id.cartView);
        cartView.setVisibility(View.GONE);
    }

    public boolean isCartShown(Context currentContext){
        AppCompatActivity container = (AppCompatActivity)currentContext;
        View cartView = container.getWindow().getDecorView().findViewById(R.id.cartView);
        return cartView.getVisibility() != View.GONE;
    }

    public float getTotalCost(){
        return this.totalCost;
    }

    /**
     * The option is stored under the product id, and getProductOption returns -1 when none is set.
     */
    public void setProductOption(Product product, int value){
        SharedPreferences.Editor editor = optionsSharedPreferences.edit();
        editor.putInt(product.getProductId(), value);
        editor.commit();
    }

    public int getProductOption(Product product){
        return optionsSharedPreferences.getInt(product.getProductId(), -1);
    }


    /**
     * The table is wiped before the new rows are written, and each value is parsed as a float and
     * stored truncated to an int.
     */
    public void saveDeliveryCharge(JSONObject json){
        deliveryChargePreferences.edit().clear().commit();
        SharedPreferences.Editor deliveryEdit =  deliveryChargePreferences.edit();
        Float maxAmt = new Float(0.0);
        boolean isZeroDeliveryRowPresent = false;
        if(json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key;
                try {
                    key = keys.next();
                    // A charge of 0 means the table already has a free-delivery row, so no extra
                    // one is added below.
                    if (Float.valueOf(json.getString(key)) == 0) {
                        isZeroDeliveryRowPresent = true;
                    }
                    Float val = Float.valueOf(json.getString(key));
                    if (maxAmt < Float.valueOf(key)) {
                        maxAmt = Float.valueOf(key);
                    }
                    deliveryEdit.putInt(key, val.intValue());
                } catch (Exception e) {
                    // On any parse failure the pending rows are dropped and a single 0.00 row with
                    // charge 0 is written instead, which makes delivery free.
                    deliveryEdit.clear();
                    deliveryEdit.putInt("0.00", 0);
                    isZeroDeliveryRowPresent = true;
                    break;
                }
            }
            // When there is no free row, one is added just above the largest amount: with rows 199
            // and 499 it is 500.00 with charge 0, and with only a 0 amount it stays 0.00.
            if(!isZeroDeliveryRowPresent){
                if (maxAmt != 0) {
                    maxAmt = maxAmt + 1;
                }
                deliveryEdit.putInt(String.format(Locale.US, "%.2f", maxAmt), 0);
            }
        }
        else{
            deliveryEdit.putInt("0.00", 0);
        }
        deliveryEdit.commit();
    }

    /**
     * The result is the highest charge among rows whose amount is at least the cart total: with
     * rows 199→30, 499→20 and 500→0, a total of 250 gives 20 and a total of 600 gives 0.
     */
    public float getDeliveryCharge(){
        Integer deliveryCharge = new Integer(0);
        boolean notMatchFound = true;
        Map<String, ?> map =  deliveryChargePreferences.getAll();
        for(String s: map.keySet()){
          if(Float.valueOf(s) >= getTotalCost() && (Integer) map.get(s) > deliveryCharge){
              deliveryCharge = (Integer)map.get(s);
              notMatchFound =false;
          }
        }
        return  (notMatchFound)? 0.0f : (float)deliveryCharge;
    }

    /**
     * With a zero-charge row, the result is its amount minus 1 (500.00 gives 499); if several
     * exist, the last one visited wins.
     */
    public int getFreeDeliveryAmount(){
        Integer  freeDeliveryAmount = new Integer(0);
        boolean notMatchFound = true;
        Map<String, ?> map =  deliveryChargePreferences.getAll();
        for(String s: map.keySet()){
            if((Integer)map.get(s) == 0){
               freeDeliveryAmount =  Float.valueOf(s).intValue() -1;
               notMatchFound = false;
           }
        }
        if(notMatchFound){
            // Without a zero-charge row, each pass resets the value to 0, so the result is the
            // integer part of the last key visited when that is positive, and 0 otherwise.
            for(String s: map.keySet()){
                freeDeliveryAmount = 0;
                if(Float.valueOf(s).intValue() > freeDeliveryAmount){
                    freeDeliveryAmount = Float.valueOf(s).intValue();
                    notMatchFound = false;
                }
            }
        }
        return  (notMatchFound)? 0 : freeDeliveryAmount;
    }
}
