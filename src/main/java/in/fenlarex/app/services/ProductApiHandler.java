/*
 * Loads the product catalogue for the saved location and also fetches the list for the user's
 * smart basket. Before anything else it clears the in-memory and saved products and the stored
 * delivery charge, so old data is gone even when no location is set. The catalogue request moves
 * the product helper's status to progress, then to success or fail, and broadcasts loaded or not
 * loaded within the app. It also stores the delivery charge from the first product and passes the
 * result to the optional callback. The smart basket request only updates the helper's smart
 * product list and reports nothing to the caller.
 */
package in.fenlarex.app.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import in.fenlarex.app.constants.MixPanelConstants;
import in.fenlarex.app.helper.CartHelper;
import in.fenlarex.app.helper.LocationHelper;
import in.fenlarex.app.helper.MixPanelAnalytics;
import in.fenlarex.app.helper.ProductHelper;
import in.fenlarex.app.model.Product;
import in.fenlarex.app.utilities.VerifyUser;
import in.fenlarex.app.utilities.VolleyCallBackInterface;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductApiHandler {
    /**
     * The callback may be null, and each use checks it. Without a set location only otherCallback
     * runs and no request is made.
     */
    public static void getProductsByLocality(final Context context, final VolleyCallBackInterface volleyCallBackInterface) {
        final Context appContext = context.getApplicationContext();
        MixPanelAnalytics.trackEvent(appContext, MixPanelConstants.MixPanelEvent.products_loading, new JSONObject());
        LocationHelper locationHelper = LocationHelper.getInstance(appContext);

        ProductHelper.getInstance(appContext).setProducts(new ArrayList<Product>());
        ProductHelper.getInstance(appContext).saveProducts("");
        CartHelper.getInstance(context.getApplicationContext()).saveDeliveryCharge(null);


        if (locationHelper.isLocationSet()) {
            String url = null;
            ProductHelper.getInstance(appContext).setSuccessStatus(ProductHelper.Status.PROGRESS);
            try {
                // The five-argument URI constructor percent-encodes characters not allowed in a
                // query, so for example a city value with a space is sent as %20.
                url = new URI("https", ApiHandler.apiHost, "/api/v1/products/sublocality/", "city=" + locationHelper.getCity() + "&locality=" + locationHelper.getSubLocality1() + "&sublocality=" + locationHelper.getSubLocality2(), null).toURL().toString();

                JsonArrayRequest jsObjRequest = new JsonArrayRequest
                        (Request.Method.GET, url, (String) null, new Response.Listener<JSONArray>() {

                            @Override
                            public void onResponse(JSONArray response) {
                                ProductHelper productHelper = ProductHelper.getInstance(appContext);
                                MixPanelAnalytics.trackEvent(appContext, MixPanelConstants.MixPanelEvent.products_fetch_success, new JSONObject());
                                // Only fields marked with Expose are read into Product.
                                Gson gson = new GsonBuilder().serializeNulls()
                                        .excludeFieldsWithoutExposeAnnotation().create();
                                Type listType = new TypeToken<ArrayList<Product>>() {
                                }.getType();
                                List<Product> productList = gson.fromJson(response.toString(), listType);

                                // An empty array is saved as an empty string, the same value used
                                // when clearing at the start, so the saved copy is either empty or
                                // the full raw reply.
                                if (productList.size() == 0) {
                                    productHelper.saveProducts("");
                                } else {
                                    productHelper.saveProducts(response.toString());
                                }

                                // Sorting uses Product's natural ordering, so the in-memory list
                                // order can differ from the saved raw JSON.
                                Collections.sort(productList);
                                productHelper.setProducts(productList);
                                // The status is set to success before the loaded broadcast is
                                // sent.
                                productHelper.setSuccessStatus(ProductHelper.Status.SUCCESS);
                                Intent i = new Intent("fenlarex_products_loaded");
                                LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);

                                try {
                                    if (productList.size() > 0) {
                                        // The delivery charge comes from the first product's
                                        // delivery_charge object; any failure, such as that key
                                        // missing, stores null instead.
                                        JSONObject deliveryJson = response.getJSONObject(0).getJSONObject("delivery_charge");
                                        CartHelper.getInstance(context.getApplicationContext()).saveDeliveryCharge(deliveryJson);
                                    } else {
                                        CartHelper.getInstance(context.getApplicationContext()).saveDeliveryCharge(null);
                                    }
                                } catch (Exception e) {
                                    CartHelper.getInstance(context.getApplicationContext()).saveDeliveryCharge(null);
                                }

                                if (volleyCallBackInterface != null)
                                    volleyCallBackInterface.successCallback(response);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // On error both the in-memory and saved products are cleared, and
                                // the status becomes fail before the not-loaded broadcast.
                                ProductHelper.getInstance(appContext).clearProducts();
                                ProductHelper.getInstance(appContext).deleteProductsFromSharedPreferences();
                                ProductHelper.getInstance(appContext).setSuccessStatus(ProductHelper.Status.FAIL);
                                Intent i = new Intent("fenlarex_products_not_loaded");
                                MixPanelAnalytics.trackEvent(appContext, MixPanelConstants.MixPanelEvent.products_fetch_fail, new JSONObject());

                                LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);

                                if (volleyCallBackInterface != null)
                                    volleyCallBackInterface.failureCallback(error);
                            }
                        });
                ;
                // Add the request to the RequestQueue.
                ApiHandler apiHandler = ApiHandler.getInstance(context.getApplicationContext());
                apiHandler.addToRequestQueue(jsObjRequest);
            } catch (MalformedURLException e) {
                if (volleyCallBackInterface != null)
                    volleyCallBackInterface.otherCallback();
            } catch (URISyntaxException e) {
                if (volleyCallBackInterface != null)
                    volleyCallBackInterface.otherCallback();
            }

            // The smart basket request is built whether or not the catalogue request was sent.
            try {
                VerifyUser verifyUser = new VerifyUser(context);
                String mobileNo = verifyUser.getLoginMobile();
                url = null;
                // Uses the login mobile as the username and only the city and first sublocality;
                // the second sublocality is not sent.
                url = new URI("https", ApiHandler.apiHost, "/api/v1/products/smartbasket/", "username="+mobileNo+"&city=" + locationHelper.getCity() + "&locality=" + locationHelper.getSubLocality1(), null).toURL().toString();

                JsonArrayRequest jsObjRequest = new JsonArrayRequest
                        (Request.Method.GET, url, (String) null, new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                ProductHelper productHelper = ProductHelper.getInstance(appContext);

                                Gson gson = new GsonBuilder().serializeNulls()
                                        .excludeFieldsWithoutExposeAnnotation().create();
                                Type listType = new TypeToken<ArrayList<String>>() {
                                }.getType();
                                // This reply is a plain array of strings, saved as raw text and
                                // then sorted alphabetically for the in-memory list.
                                List<String> productList = gson.fromJson(response.toString(), listType);

                                if (productList.size() == 0) {
                                    productHelper.saveSmartProducts("");
                                } else {
                                    productHelper.saveSmartProducts(response.toString());
                                }

                                Collections.sort(productList);
                                productHelper.setSmartProducts(productList);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Errors here only print the stack trace, and the saved smart
                                // products stay as they were.
                                error.printStackTrace();
                            }
                        });
                ;
                // Add the request to the RequestQueue.
                ApiHandler apiHandler = ApiHandler.getInstance(context.getApplicationContext());
                apiHandler.addToRequestQueue(jsObjRequest);
            } catch (MalformedURLException e) {
            } catch (URISyntaxException e) {
            }
        } else if (volleyCallBackInterface != null) {
            volleyCallBackInterface.otherCallback();
        }
    }
}
