/*
 * Manages the two logins the other API handlers rely on: an admin session obtained with fixed
 * credentials, and a customer record created on the server whose token is stored through
 * VerifyUser. createCustomer chains them, logging in as admin when needed and then creating the
 * customer with the admin token in the header. Customer creation and the email update post to the
 * same create endpoint; the update also sends the new email.
 */
package in.fenlarex.app.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import in.fenlarex.app.utilities.VerifyUser;
import in.fenlarex.app.utilities.VolleyCallBackInterface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CustomerApiHandler {

    /**
     * Credentials sent as the username and password of the admin login request.
     */
    static String username = "admin";
    static String password = "password";

    /**
     * Posts the credentials and stores the returned auth_token as the admin token. When an admin
     * token already exists it does nothing at all and invokes no callback, so callers must check
     * the login state themselves.
     */
    public static void loginAsAdmin(Context context, final VolleyCallBackInterface volleyCallBackInterface) {

        final VerifyUser vf = new VerifyUser(context);
        if (!vf.isAdminLoggedIn()) {

            final HashMap<String, String> params = new HashMap<String, String>();
            params.put("username", username);
            params.put("password", password);

            JsonObjectRequest req = new JsonObjectRequest(ApiHandler.apiUrl + "/customer/login/", new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            JsonParser parser = new JsonParser();
                            JsonObject o = (JsonObject) parser.parse(response.toString());
                            vf.setAdminAuthToken(o.get("auth_token").getAsString());

                            if(volleyCallBackInterface!=null){
                                volleyCallBackInterface.successCallback(response);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // handle error
                    if(volleyCallBackInterface!=null) {
                        volleyCallBackInterface.failureCallback(error);
                    }
                }
            });
            ApiHandler.getInstance(context.getApplicationContext()).addToRequestQueue(req);
        }
    }

    public static void createCustomer(final Context context, final VolleyCallBackInterface volleyCallBack){
        final VerifyUser vf = new VerifyUser(context);

        // Only this branch relies on the loginAsAdmin callback, which fires after the admin token
        // is saved; otherwise creation goes ahead at once. volleyCallBack must not be null on
        // either path.
        if(!vf.isAdminLoggedIn()){
            loginAsAdmin(context, new VolleyCallBackInterface() {
                @Override
                public void successCallback(java.lang.Object response) {
                    callCreateCustomer(context,volleyCallBack,vf);
                }

                @Override
                public void failureCallback(VolleyError error) {
                    volleyCallBack.failureCallback(error);
                }

                @Override
                public void otherCallback() {

                }
            });
        }else{
            callCreateCustomer(context,volleyCallBack,vf);
        }
    }

    private static void callCreateCustomer(final Context context, final VolleyCallBackInterface volleyCallBack, final VerifyUser vf ) {
        // A customer who is already logged in gets otherCallback and no request is sent.
        if (!vf.isCustomerLoggedIn()) {

            final HashMap<String, String> params = new HashMap<String, String>();
            params.put("username", vf.getCustomerUserName());

            // An email saved earlier under customerMail is sent when present; otherwise only the
            // username is sent.
            SharedPreferences sharedpreferences = context.getSharedPreferences("customer", Context.MODE_PRIVATE);
            String customerMail = sharedpreferences.getString("customerMail", null);

            if(customerMail!=null) {
                params.put("email", customerMail);
            }

            JsonObjectRequest req = new JsonObjectRequest(ApiHandler.apiUrl + "/customer/create/", new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            JsonParser parser = new JsonParser();
                            JsonObject o = (JsonObject) parser.parse(response.toString());

                            // The customer token must be stored before successCallback runs,
                            // because later requests read it from VerifyUser.
                            vf.setCustomerAuthToken(o.get("auth_token").getAsString());

                            volleyCallBack.successCallback(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // handle error

                    volleyCallBack.failureCallback(error);
                }
            })
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    VerifyUser vf = new VerifyUser(context);
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Token " + vf.getAdminAuthToken());
                    return headers;
                }
            };

            ApiHandler.getInstance(context.getApplicationContext()).addToRequestQueue(req);
        }else{
            volleyCallBack.otherCallback();
        }
    }

    /**
     * Requires a logged-in customer; otherwise only otherCallback runs. Reuses the create endpoint
     * with username and email, and passes the reply on without storing anything.
     */
    public static void updateCustomerEmail(final Context context, final VolleyCallBackInterface volleyCallBack, final String email){
        final VerifyUser vf = new VerifyUser(context);

        if(vf.isCustomerLoggedIn()){

            final HashMap<String, String> params = new HashMap<String, String>();
            params.put("username", vf.getCustomerUserName());
            params.put("email", email);

            JsonObjectRequest req = new JsonObjectRequest(ApiHandler.apiUrl + "/customer/create/", new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            volleyCallBack.successCallback(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    volleyCallBack.failureCallback(error);
                }
            })
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    VerifyUser vf = new VerifyUser(context);
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Token " + vf.getAdminAuthToken());
                    return headers;
                }
            };

            ApiHandler.getInstance(context.getApplicationContext()).addToRequestQueue(req);
        }else{
            volleyCallBack.otherCallback();
        }
    }
}
