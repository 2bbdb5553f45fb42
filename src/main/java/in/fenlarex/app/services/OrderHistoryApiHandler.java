/*
 * Fetches the signed-in customer's order history and hands the raw JSON array, or the error, to
 * the caller's callback. When the login check fails the caller gets otherCallback and no request
 * is made.
 */
package in.fenlarex.app.services;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import in.fenlarex.app.utilities.VerifyUser;
import in.fenlarex.app.utilities.VolleyCallBackInterface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class OrderHistoryApiHandler {

    public static void getOrderHistory(final Context context, final VolleyCallBackInterface volleyCallBack) {
        final VerifyUser vf = new VerifyUser(context);
        if (!vf.isAdminLoggedIn()) {
            volleyCallBack.otherCallback();
            return;
        }
        final Map<String, String> headers = new HashMap<>();
        // The token header is captured once in the map that getHeaders returns each time the
        // request is sent.
        headers.put("Authorization", "Token " + vf.getCustomerAuthToken());

        JsonArrayRequest orderHistoryRequest = new JsonArrayRequest(Request.Method.GET, ApiHandler.apiUrl + "/customer/orderhistory/" + vf.getCustomerUserName()+"/",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray orderArray) {
                        // Exceptions thrown by the caller's callback are caught and dropped here,
                        // on both the success and the error path.
                        try {
                            volleyCallBack.successCallback(orderArray);
                        }catch (Exception e) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    volleyCallBack.failureCallback(error);
                }catch (Exception e) {
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };

        // 20 second timeout with zero retries, so a slow server gives one failure callback.
        orderHistoryRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        ApiHandler apiHandler = ApiHandler.getInstance(context.getApplicationContext());
        apiHandler.addToRequestQueue(orderHistoryRequest);
    }
}
