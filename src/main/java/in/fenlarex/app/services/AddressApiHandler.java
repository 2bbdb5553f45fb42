/*
 * Sends authenticated address requests to the backend through the shared Volley queue: adding a
 * JSON array of addresses for the current customer and removing one address by numeric id. Both
 * methods follow the same pattern: check the login state held by VerifyUser, build a request whose
 * Authorization header carries the customer token, set a single-attempt timeout, and pass the
 * outcome to the caller's VolleyCallBackInterface. When the login check fails, no request is made
 * and only otherCallback runs.
 */
package in.fenlarex.app.services;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;

import in.fenlarex.app.utilities.VerifyUser;
import in.fenlarex.app.utilities.VolleyCallBackInterface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class AddressApiHandler {

    /**
     * Posts the whole address array as the request body to a URL ending in the customer username,
     * and hands the server's JSON array reply to successCallback unchanged.
     */
    public static void addAddress(final Context context, JSONArray address, final VolleyCallBackInterface volleyCallBack){
        final VerifyUser vf = new VerifyUser(context);

        if(vf.isAdminLoggedIn()) {

            // The header map is built once, before queueing, so the token read here is the one
            // sent even if the stored token changes before Volley dispatches the request.
            final Map<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", "Token " + vf.getCustomerAuthToken());

            //Request a json array response from url
            JsonArrayRequest addAddressRequest = new JsonArrayRequest(Request.Method.POST, ApiHandler.apiUrl+"/customer/add_addresses/" +vf.getCustomerUserName()+"/", address.toString(), new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray addressArray) {
                    volleyCallBack.successCallback(addressArray);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    volleyCallBack.failureCallback(error);
                }
            }){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return headers;
                }
            };

            // A 20 second timeout with a retry count of 0, so a timed-out POST is reported as a
            // failure rather than sent a second time.
            addAddressRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // Access the RequestQueue through your singleton class.
            ApiHandler apiHandler = ApiHandler.getInstance(context.getApplicationContext());

            apiHandler.addToRequestQueue(addAddressRequest);
        }else{
            volleyCallBack.otherCallback();
        }
    }

    /**
     * Issues a POST with no body to a path carrying the id, so id 42 gives .../address/remove/42/,
     * and hands the raw response string to successCallback. A null id would appear in the path as
     * the text null.
     */
    public static void deleteAddress(final Context context, Integer ID, final VolleyCallBackInterface volleyCallBack){
        final VerifyUser vf = new VerifyUser(context);

        if(vf.isAdminLoggedIn()) {

            final Map<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", "Token " + vf.getCustomerAuthToken());

            //Request a string response from url
            StringRequest deleteAddressRequest = new StringRequest(Request.Method.POST, ApiHandler.apiUrl+"/address/remove/" +ID+"/",  new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    volleyCallBack.successCallback(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    volleyCallBack.failureCallback(error);
                }
            }){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return headers;
                }
            };

            deleteAddressRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // Access the RequestQueue through your singleton class.
            ApiHandler apiHandler = ApiHandler.getInstance(context.getApplicationContext());

            apiHandler.addToRequestQueue(deleteAddressRequest);
        }else{
            volleyCallBack.otherCallback();
        }
    }



}
