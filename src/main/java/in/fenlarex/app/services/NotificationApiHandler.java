/*
 * Registers the device's push token with the backend for the signed-in customer, and records in
 * shared preferences once the server accepts it. The whole call is skipped when the login check
 * fails. Errors are dropped without touching the stored flag.
 */
package in.fenlarex.app.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import in.fenlarex.app.utilities.VerifyUser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NotificationApiHandler {

    public static void addGCMToken(final Context context, final String token) {
        final VerifyUser vf = new VerifyUser(context);
        if (!vf.isAdminLoggedIn())
            return;

        final Map<String, String> headers = new HashMap<>();
        // The header map is built once and returned by getHeaders each time the request is sent.
        headers.put("Authorization", "Token " + vf.getCustomerAuthToken());

        JSONObject gcmParams = new JSONObject();
        try {
            gcmParams.put("gcm", token);
        } catch (Exception e) {

        }
        // The customer's username is part of the update path, and the body is a JSON object
        // holding only the gcm field.
        JsonObjectRequest addGCMRequest = new JsonObjectRequest(Request.Method.POST, ApiHandler.apiUrl + "/customer/update/" + vf.getCustomerUserName() + "/",
                gcmParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                SharedPreferences notificationSharedPreferences = context.getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = notificationSharedPreferences.edit();
                // BACKEND set to true in the NOTIFICATION preferences marks that the token reached
                // the server; commit writes it synchronously.
                edit.putBoolean("BACKEND", true);
                edit.commit();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };

        // 20 second timeout with zero retries, so a slow server gives one error callback and no
        // repeated post.
        addGCMRequest.setRetryPolicy(new DefaultRetryPolicy(20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        ApiHandler apiHandler = ApiHandler.getInstance(context.getApplicationContext());
        apiHandler.addToRequestQueue(addGCMRequest);

    }
}
