/*
 * Wraps four authenticated POST calls used to migrate a customer's data: an admin login, a
 * customer details request, an address upload and a product ID mapping. Each method builds a
 * Volley request with a 20-second timeout and no retries, then queues it on the ApiHandler
 * singleton. Results are never returned. Instead, every listener sends a local broadcast with a
 * fixed action name, carrying a RESPONSE bundle whose CODE is SUCCESS or FAIL, plus data on
 * success. The caller must register a receiver for the matching action before the reply arrives.
 * The token from getAuthToken is then passed into the other three calls.
 */
package in.fenlarex.app.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import in.fenlarex.app.helper.MigrationDBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MagentoMigrationApiHandler {


    /**
     * These URLs are built once, when the class loads, from ApiHandler.apiUrl, so a later change
     * to that value does not reach them.
     */
    private static String loginURL = ApiHandler.apiUrl + "/customer/login/";
    private static String custAuthURLFixed = ApiHandler.apiUrl + "/customer/";
    private static String custDetailsURL = ApiHandler.apiUrl + "/customer/create/";
    private static String addressURL = ApiHandler.apiUrl + "/customer/add_addresses/";
    private static String productURL = ApiHandler.apiUrl + "/magento/";

    /**
     * Logs in with CustomerApiHandler.username and password and broadcasts
     * adminauthcheck_finished. On success the bundle carries AUTH_TOKEN, which the other methods
     * send as a Token Authorization header.
     */
    public static void getAuthToken(final Context context) {

        JSONObject loginParams = new JSONObject();

        try {
            loginParams.put("username", CustomerApiHandler.username);
            loginParams.put("password", CustomerApiHandler.password);
        } catch (Exception e) {
        }

        JsonObjectRequest loginRequest = new JsonObjectRequest(Request.Method.POST, loginURL, loginParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Intent broadcastIntent = new Intent("adminauthcheck_finished");
                        Bundle responseBundle = new Bundle();

                        // A reply without an auth_token key, or whose value is not a String,
                        // throws here and is reported as FAIL, so a malformed body still yields a
                        // broadcast.
                        try {
                            String authToken = (String) response.get("auth_token");
                            responseBundle.putString("CODE", "SUCCESS");
                            responseBundle.putString("AUTH_TOKEN", authToken);
                            broadcastIntent.putExtra("RESPONSE", responseBundle);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        } catch (Exception e) {
                            responseBundle.putString("CODE", "FAIL");
                            broadcastIntent.putExtra("RESPONSE", responseBundle);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Intent broadcastIntent = new Intent("adminauthcheck_finished");
                Bundle responseBundle = new Bundle();

                int statusCode = 0;

                try {
                    NetworkResponse nr = error.networkResponse;
                    statusCode = nr.statusCode;
                } catch (Exception e) {

                }

                // Every error, whatever its status code, is reported as the same FAIL code with no
                // further detail.
                responseBundle.putString("CODE", "FAIL");
                broadcastIntent.putExtra("RESPONSE", responseBundle);
                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
            }
        });

        // A 20000 ms timeout with 0 retries means the POST is sent once, so a slow server produces
        // a timeout error and a FAIL broadcast rather than a second attempt.
        loginRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Access the RequestQueue through the singleton class.
        ApiHandler.getInstance(context.getApplicationContext()).
                addToRequestQueue(loginRequest);

    }

    /**
     * Posts the mobile number as username, plus the email stored under customerMail in the
     * customer preferences when one exists, using the admin token. The reply's auth_token and
     * username are broadcast as CUST_AUTH and CUST_USERNAME under the action
     * cutomerdetails_finished.
     */
    public static void checkCustomerInDjango(String mobile, final Context context, final String authToken) {

        final Map<String, String> headers = new HashMap<>();
        // The token is prefixed with Token and a space. getHeaders below returns this map,
        // replacing Volley's default headers for the request.
        headers.put("Authorization", "Token " + authToken);

        JSONObject customerParams = new JSONObject();
        try {
            customerParams.put("username", mobile);
            SharedPreferences prefs = context.getSharedPreferences(
                    "customer", Context.MODE_PRIVATE);

            String customerMail = prefs.getString("customerMail", null);

            // When no email is stored, the email key is left out entirely rather than sent as
            // null.
            if (customerMail != null) {
                customerParams.put("email", customerMail);
            }


        } catch (Exception e) {

        }

        JsonObjectRequest customerDetailsRequest = new JsonObjectRequest(Request.Method.POST, custDetailsURL, customerParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Intent broadcastIntent = new Intent("cutomerdetails_finished");
                        Bundle responseBundle = new Bundle();

                        // Both auth_token and username must be present. getString throws if either
                        // is missing, which turns the reply into a FAIL broadcast.
                        try {
                            responseBundle.putString("CODE", "SUCCESS");
                            responseBundle.putString("CUST_AUTH", response.getString("auth_token"));
                            responseBundle.putString("CUST_USERNAME", response.getString("username"));
                            broadcastIntent.putExtra("RESPONSE", responseBundle);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        } catch (Exception e) {
                            responseBundle.putString("CODE", "FAIL");
                            broadcastIntent.putExtra("RESPONSE", responseBundle);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Intent broadcastIntent = new Intent("cutomerdetails_finished");
                Bundle responseBundle = new Bundle();

                int statusCode = 0;

                try {
                    NetworkResponse nr = error.networkResponse;
                    statusCode = nr.statusCode;
                } catch (Exception e) {
                }

                responseBundle.putString("CODE", "FAIL");
                broadcastIntent.putExtra("RESPONSE", responseBundle);
                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };

        customerDetailsRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Access the RequestQueue through the singleton class.
        ApiHandler.getInstance(context.getApplicationContext()).
                addToRequestQueue(customerDetailsRequest);

    }

    /**
     * Uploads the given address objects for one user, whose username is appended as a path
     * segment. For example, username 9876543210 gives a URL ending in
     * /customer/add_addresses/9876543210/. The server's returned array is passed on unparsed, as
     * the ADDRESS_LIST string of add_address_finished.
     */
    public static void addAddressInDjango(final Context context, final String authToken, String username, final JSONArray address) {

        String addressURLFull = addressURL + username + "/";

        final Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Token " + authToken);

        // The JSONArray goes out as its string form, which this JsonArrayRequest constructor sends
        // as the request body.
        JsonArrayRequest addAddressRequest = new JsonArrayRequest(Request.Method.POST, addressURLFull, address.toString(),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray addressArray) {

                        Intent broadcastIntent = new Intent("add_address_finished");
                        Bundle responseBundle = new Bundle();

                        try {
                            responseBundle.putString("CODE", "SUCCESS");
                            responseBundle.putString("ADDRESS_LIST", addressArray.toString());
                            broadcastIntent.putExtra("RESPONSE", responseBundle);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        } catch (Exception e) {
                            responseBundle.putString("CODE", "FAIL");
                            broadcastIntent.putExtra("RESPONSE", responseBundle);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Intent broadcastIntent = new Intent("add_address_finished");
                Bundle responseBundle = new Bundle();

                int statusCode = 0;

                try {
                    NetworkResponse nr = error.networkResponse;
                    statusCode = nr.statusCode;
                } catch (Exception e) {

                }

                responseBundle.putString("CODE", "FAIL");
                broadcastIntent.putExtra("RESPONSE", responseBundle);
                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };
        addAddressRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Access the RequestQueue through the singleton class.
        ApiHandler.getInstance(context.getApplicationContext()).
                addToRequestQueue(addAddressRequest);

    }

    /**
     * Reads local product IDs from MigrationDBHelper and posts them to the product endpoint. For
     * each returned object it stores the magento_id to django_id mapping through
     * updateProductCode, then broadcasts product_update_finished.
     */
    public static void updateProduct(final Context context, final String authToken) {

        JSONArray productListJSON = new JSONArray();

        ArrayList productList = MigrationDBHelper.getInstance(context.getApplicationContext()).getProductIDs();

        // An empty ID list still sends a request, with data set to the text [].
        for (int i = 0; i < productList.size(); i++) {
            productListJSON.put(productList.get(i));
        }

        JSONObject productParams = new JSONObject();
        try {
            // The array is stored as a JSON string inside the data field, not as a nested array.
            // So the body's data value is text such as [12,15].
            productParams.put("data", productListJSON.toString());
        } catch (JSONException e) {

        }

        final Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Token " + authToken);

        // The request posts a JSONObject body but expects a JSON array in reply. A reply that is
        // not an array fails to parse and reaches the error listener.
        JsonArrayRequest updateProductCode = new JsonArrayRequest(Request.Method.POST, productURL, productParams,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray productArray) {

                        Intent broadcastIntent = new Intent("product_update_finished");
                        Bundle responseBundle = new Bundle();

                        try {

                            // Mappings are written one by one. If, say, the third element lacks
                            // either key, the first two rows are already updated, yet the
                            // broadcast reports FAIL.
                            for (int i = 0; i < productArray.length(); i++) {
                                String djangoProductCode = productArray.getJSONObject(i).getString("django_id");
                                String magentoID = productArray.getJSONObject(i).getString("magento_id");
                                MigrationDBHelper.getInstance(context.getApplicationContext()).updateProductCode(magentoID, djangoProductCode);
                            }
                            responseBundle.putString("CODE", "SUCCESS");
                            broadcastIntent.putExtra("RESPONSE", responseBundle);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        } catch (Exception e) {
                            responseBundle.putString("CODE", "FAIL");
                            broadcastIntent.putExtra("RESPONSE", responseBundle);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Intent broadcastIntent = new Intent("product_update_finished");
                Bundle responseBundle = new Bundle();

                int statusCode = 0;

                try {
                    NetworkResponse nr = error.networkResponse;
                    statusCode = nr.statusCode;
                } catch (Exception e) {

                }

                responseBundle.putString("CODE", "FAIL");
                broadcastIntent.putExtra("RESPONSE", responseBundle);
                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };

        updateProductCode.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Access the RequestQueue through the singleton class.
        ApiHandler.getInstance(context.getApplicationContext()).
                addToRequestQueue(updateProductCode);
    }
}
