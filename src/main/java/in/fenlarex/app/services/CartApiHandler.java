/*
 * Talks to the cart endpoints of the backend: creating a server-side cart, applying a coupon to
 * the current cart contents, and pushing the cart with a payment method. applyCoupon and
 * updateCart build the same request body from CartHelper's product ids and counts, ProductHelper's
 * product details, LocationHelper's area fields and AddressHelper's selected billing address, then
 * post it with the customer token. createCart stores the returned id in CartHelper, and updateCart
 * depends on that id, creating a cart first when none exists. Coupon outcomes reach the UI through
 * CartHelper when a reply arrives and through a local broadcast on failure, with analytics events
 * tracked along the way.
 */
package in.fenlarex.app.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import in.fenlarex.app.activity.PaymentActivity;
import in.fenlarex.app.constants.MixPanelConstants;
import in.fenlarex.app.helper.AddressHelper;
import in.fenlarex.app.helper.CartHelper;
import in.fenlarex.app.helper.LocationHelper;
import in.fenlarex.app.helper.MixPanelAnalytics;
import in.fenlarex.app.helper.ProductHelper;
import in.fenlarex.app.model.Product;
import in.fenlarex.app.utilities.FenlarexJsonObjectRequest;
import in.fenlarex.app.utilities.VerifyUser;
import in.fenlarex.app.utilities.VolleyCallBackInterface;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartApiHandler {
    /**
     * Posts an empty JSON object, so Volley uses POST, to a URL ending in the customer username,
     * authorised with the admin token. callBackInterface may be null. otherCallback runs right
     * after queueing, before any reply, and failureCallback receives a local "Not logged in" error
     * when the login check fails.
     */
    public static void createCart(final Context context, final VolleyCallBackInterface callBackInterface){

        final VerifyUser vf = new VerifyUser(context);
        if(vf.isAdminLoggedIn()) {

            final HashMap<String, String> params = new HashMap<String, String>();

            JsonObjectRequest req = new JsonObjectRequest(ApiHandler.apiUrl + "/cart/create/"+vf.getCustomerUserName()+"/", new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response){
                            JsonParser parser = new JsonParser();
                            JsonObject o = (JsonObject)parser.parse(response.toString());

                            // The id must be stored before successCallback runs, because the retry
                            // inside updateCart reads the cart id back from CartHelper.
                            CartHelper.getInstance(context.getApplicationContext()).setCartId(o.get("id").getAsInt());

                            if(callBackInterface!=null) {
                                callBackInterface.successCallback(o);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // handle error

                    if(callBackInterface!=null) {
                        callBackInterface.failureCallback(error);
                    }
                }
            })
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // A fresh VerifyUser is read here, so the token sent is the one stored when
                    // Volley sends the request, not when it was queued.
                    VerifyUser vf = new VerifyUser(context);
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Token " + vf.getAdminAuthToken());
                    return headers;
                }
            };
            ApiHandler.getInstance(context.getApplicationContext()).addToRequestQueue(req);

            if(callBackInterface!=null) {
                callBackInterface.otherCallback();
            }
        } else if (callBackInterface != null) {
            callBackInterface.failureCallback(new VolleyError("Not logged in"));
        }
    }

    /**
     * Needs context to be a PaymentActivity, because the error path casts it to read that
     * activity's launch intent. Tracks the attempt, builds the cart payload with paymentmethod
     * apply_coupon and an empty transaction id, and posts it with the coupon text placed as it is
     * in the URL path.
     */
    public static void applyCoupon(final Context context, final String coupon){

        JSONObject mixpanelParams = new JSONObject();
        try {
            mixpanelParams.put("coupon_code",coupon);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MixPanelAnalytics.trackEvent(context.getApplicationContext(), MixPanelConstants.MixPanelEvent.coupon_applying,mixpanelParams);

        final Map<String, String> headers = new HashMap<String, String>();

        CartHelper cartHelper = CartHelper.getInstance(context.getApplicationContext());
        ProductHelper productHelper = ProductHelper.getInstance(context.getApplicationContext());

        VerifyUser vf = new VerifyUser(context);

        List<Integer> product_ids = cartHelper.getProductIds();

        JSONArray products = new JSONArray();

        // Builds one JSON item for each cart product id, holding its count, name, price and store.
        // A JSONException drops only that item and the loop goes on.
        for(Integer product_id: product_ids) {
            Product p = productHelper.getProductById(product_id.toString());
            JSONObject productObj = new JSONObject();

            try {
                int product_count = cartHelper.getCountOfProductById(product_id.toString());

                cartHelper.getProductCostInCart(product_id.toString());
                productObj.put("product_id", product_id);
                productObj.put("product_name", p.getName());
                productObj.put("comment", "");
                productObj.put("number", product_count);
                productObj.put("amount", p.getCost());
                productObj.put("store", p.getStore());
                JSONArray options = new JSONArray();
                //For Product Options
                int selectedOptionId = CartHelper.getInstance(context.getApplicationContext()).getProductOption(p);
                // getProductOption yields -1 when no option is chosen, which leaves options_ids as
                // an empty array; otherwise the array holds that single id.
                if (selectedOptionId != -1) {
                    options.put(selectedOptionId);
                }
                productObj.put("options_ids", options);
                products.put(productObj);
            }catch (JSONException e){

            }
        }

        // A JSONException while filling these fields is ignored, so the request can be sent with
        // only the keys added before the exception.
        JSONObject requestObj = new JSONObject();
        try {
            requestObj.put("sublocality",LocationHelper.getInstance(context.getApplicationContext()).getSubLocality2());
            requestObj.put("locality",LocationHelper.getInstance(context.getApplicationContext()).getSubLocality1());
            requestObj.put("city",LocationHelper.getInstance(context.getApplicationContext()).getCity());
            requestObj.put("items",products);
            requestObj.put("source","android");
            requestObj.put("paymentmethod","apply_coupon");
            requestObj.put("transaction_orderid","");

            requestObj.put("shipping_billing_address",AddressHelper.getInstance(context.getApplicationContext()).getSelectedBillingAddress());
        }catch (JSONException e){

        }

        FenlarexJsonObjectRequest req = new FenlarexJsonObjectRequest(ApiHandler.apiUrl + "/cart/apply_coupon/"+vf.getCustomerUserName()+"/"+coupon+"/", requestObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response){
                        JsonParser parser = new JsonParser();
                        JsonObject o = (JsonObject)parser.parse(response.toString());

                        // The server's status field decides the outcome even on HTTP success. A
                        // value of success goes to handleCouponSuccess. Anything else is tracked
                        // as a failed coupon, passed to handleCouponFail, and the stored coupon
                        // code is cleared.
                        if(o.get("status").getAsString().equals("success")) {

                            JSONObject mixpanelParams = new JSONObject();
                            try {
                                mixpanelParams.put("coupon_code",coupon);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            MixPanelAnalytics.trackEvent(context.getApplicationContext(), MixPanelConstants.MixPanelEvent.coupon_applied,mixpanelParams);

                            CartHelper.getInstance(context.getApplicationContext()).handleCouponSuccess(context,o);
                        }else{

                            JSONObject mixpanelParams = new JSONObject();
                            try {
                                mixpanelParams.put("coupon_code",coupon);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            MixPanelAnalytics.trackEvent(context.getApplicationContext(), MixPanelConstants.MixPanelEvent.coupon_failed,mixpanelParams);

                            CartHelper.getInstance(context.getApplicationContext()).handleCouponFail(context,o);
                            CartHelper.getInstance(context.getApplicationContext()).clearCouponCode();
                        }
                    }
                }, new Response.ErrorListener() {
            // Turns a transport or HTTP error into a fenlarex_coupon_not_placed broadcast that
            // carries the activity's original bundle and mode extras plus a reason and a message.
            // Without a response body, the defaults networkNotAvailable and "Network not
            // available" are sent.
            @Override
            public void onErrorResponse(VolleyError error) {
                // handle error

                String reason = "networkNotAvailable";
                String message = "Network not available";
                Intent couponFailIntent = new Intent("fenlarex_coupon_not_placed");

                Intent intent = ((PaymentActivity) context).getIntent();
                Bundle b = intent.getBundleExtra("in.fenlarex.app.activity.PARAM1");
                couponFailIntent.putExtra("in.fenlarex.app.activity.PARAM1", b);
                couponFailIntent.putExtra("in.fenlarex.app.activity.MODE", intent.getStringExtra("in.fenlarex.app.activity.MODE"));
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    // A 400 takes the message from the body's error field and marks the products
                    // as changed. A 404 is treated as an invalid coupon and tracked as
                    // coupon_failed. Any other status keeps the network defaults.
                    switch(networkResponse.statusCode){
                        case HttpURLConnection.HTTP_BAD_REQUEST:
                            // trimMessage returns null when the body isn't JSON or lacks the key,
                            // and the broadcast's message extra is then null.
                            message = trimMessage(new String(networkResponse.data),"error");
                            reason = "products_has_changed_before_coupon";
                            break;
                        case HttpURLConnection.HTTP_NOT_FOUND:
                            //Invalid coupon
                            JSONObject mixpanelParams = new JSONObject();
                            try {
                                mixpanelParams.put("coupon_code",coupon);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            MixPanelAnalytics.trackEvent(context.getApplicationContext(), MixPanelConstants.MixPanelEvent.coupon_failed,mixpanelParams);
                            message = "Coupon is invalid.";
                            reason = "coupon_incorrect";
                            break;
                    }
                }
                couponFailIntent.putExtra(PaymentActivity.couponFailReasonIntent,reason);
                couponFailIntent.putExtra(PaymentActivity.couponFailMessageIntent,message);
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(couponFailIntent);
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                VerifyUser vf = new VerifyUser(context);
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Token " + vf.getCustomerAuthToken());
                return headers;
            }
        };
        ApiHandler.getInstance(context.getApplicationContext()).addToRequestQueue(req);

    }

    /**
     * Returns the string stored under key in a JSON text, or null when parsing fails or the key is
     * missing. For example, {"error":"Out of stock"} with key error gives Out of stock.
     */
    public static String trimMessage(String json, String key){
        String trimmedString = null;

        try{
            JSONObject errorJson = new JSONObject(json);
            trimmedString = errorJson.getString(key);
        } catch(JSONException e){
            return null;
        }

        return trimmedString;
    }

    /**
     * Sends the current cart with the given payment method and transaction id. If CartHelper has
     * no cart, it first calls createCart and, once the id is stored, calls itself again with the
     * same arguments, so the payload is rebuilt from fresh cart state. otherCallback runs at the
     * end of every call, right after queueing, so a call that creates a cart fires it once for the
     * outer call and once for the retry.
     */
    public static void updateCart(final Context context, final String paymentType, final String transactionId,final VolleyCallBackInterface volleyCallBack) {

        ProductHelper productHelper = ProductHelper.getInstance(context.getApplicationContext());

        CartHelper cartHelper = CartHelper.getInstance(context.getApplicationContext());

        List<Integer> product_ids = cartHelper.getProductIds();

        JSONArray products = new JSONArray();

        for(Integer product_id: product_ids) {
            Product p = productHelper.getProductById(product_id.toString());
            JSONObject productObj = new JSONObject();

            try {
                int product_count = cartHelper.getCountOfProductById(product_id.toString());

                cartHelper.getProductCostInCart(product_id.toString());
                productObj.put("product_id", product_id);
                productObj.put("product_name", p.getName());
                productObj.put("comment", "");
                productObj.put("number", product_count);
                productObj.put("amount", p.getCost());
                productObj.put("store", p.getStore());
                JSONArray options = new JSONArray();
                //For Product Options
                int selectedOptionId = CartHelper.getInstance(context.getApplicationContext()).getProductOption(p);
                if (selectedOptionId != -1) {
                    options.put(selectedOptionId);
                }
                productObj.put("options_ids", options);
                products.put(productObj);
            }catch (JSONException e){

            }
        }

        JSONObject requestObj = new JSONObject();
        try {

            requestObj.put("locality",LocationHelper.getInstance(context.getApplicationContext()).getSubLocality1());
            requestObj.put("sublocality",LocationHelper.getInstance(context.getApplicationContext()).getSubLocality2());
            requestObj.put("city",LocationHelper.getInstance(context.getApplicationContext()).getCity());
            requestObj.put("items",products);
            requestObj.put("source","android");
            requestObj.put("paymentmethod",paymentType);
            requestObj.put("transaction_orderid",transactionId);

            requestObj.put("shipping_billing_address",AddressHelper.getInstance(context.getApplicationContext()).getSelectedBillingAddress());
        }catch (JSONException e){

        }

        if(cartHelper.isCartExists()) {
            // The cart id from CartHelper becomes the path segment, so id 17 gives
            // /cart/update/17/.
            FenlarexJsonObjectRequest req = new FenlarexJsonObjectRequest(ApiHandler.apiUrl + "/cart/update/" + new Integer(cartHelper.getCartId()).toString() + "/", requestObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            JsonParser parser = new JsonParser();
                            JsonObject o = (JsonObject) parser.parse(response.toString());

                            if (volleyCallBack != null) {
                                volleyCallBack.successCallback(o);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // handle error

                    JSONObject mixpanelEventParams = new JSONObject();
                    // With no network response the data access throws. The exception is swallowed
                    // and only the analytics event is skipped; failureCallback still runs.
                    try {
                        mixpanelEventParams.put("detail", new String(error.networkResponse.data));
                        MixPanelAnalytics.trackEvent(context.getApplicationContext(), MixPanelConstants.MixPanelEvent.cart_update_failed, mixpanelEventParams);
                    } catch (Exception e) {

                    }

                    if (volleyCallBack != null) {
                        volleyCallBack.failureCallback(error);
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    VerifyUser vf = new VerifyUser(context);
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Token " + vf.getCustomerAuthToken());
                    return headers;
                }
            };
            ApiHandler.getInstance(context.getApplicationContext()).addToRequestQueue(req);
        }else{
            // createCart fires its own otherCallback as soon as its request is queued, which is
            // why that callback is left empty here.
            createCart(context, new VolleyCallBackInterface() {

                @Override
                public void successCallback(java.lang.Object response) {
                    updateCart(context,paymentType,transactionId,volleyCallBack);
                }

                @Override
                public void failureCallback(VolleyError error) {
                    // A creation failure, including not being logged in, goes to the caller's
                    // failureCallback and no update is attempted.
                    if (volleyCallBack != null) {
                        volleyCallBack.failureCallback(error);
                    }
                }

                @Override
                public void otherCallback() {

                }
            });
        }

        if(volleyCallBack!=null){
            volleyCallBack.otherCallback();
        }

    }
}
