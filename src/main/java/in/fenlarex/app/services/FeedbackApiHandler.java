/*
 * Wraps the two order-feedback calls to the backend, each sent on the shared ApiHandler queue.
 * Both first check the login state through VerifyUser: when it fails they call otherCallback and
 * send nothing; otherwise they add a "Token" Authorization header and use the path
 * /customer/feedback/<user name>/. getFeedBackOrder reads the pending order codes and records each
 * through FeedbackHelper before handing the array on, while addfeedBack only passes the server's
 * answer back. Results arrive on the listeners, never as return values.
 */
package in.fenlarex.app.services;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import in.fenlarex.app.helper.FeedbackHelper;
import in.fenlarex.app.utilities.FenlarexJsonObjectRequest;
import in.fenlarex.app.utilities.VerifyUser;
import in.fenlarex.app.utilities.VolleyCallBackInterface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Order feedback on the backend: which of the customer's orders await feedback, and sending the
 * feedback the user gave. Both calls accept a null callback.
 */
public class FeedbackApiHandler {

    /**
     * Fetches the codes of the customer's orders that await feedback and flags each one in the
     * local orders_header, the same way a "FEEDBACK" push does. The success callback receives the
     * JSONArray of order codes.
     */
    public static void getFeedBackOrder(final Context context, final VolleyCallBackInterface volleyCallBack) {
        // VerifyUser is built from the caller's context only to read login state, user name and
        // token before the request is queued.
        final VerifyUser vf = new VerifyUser(context);
        if (!vf.isAdminLoggedIn()) {
            if (volleyCallBack != null) {
                volleyCallBack.otherCallback();
            }
            // Returning here sends no request, so neither successCallback nor failureCallback runs
            // for this call.
            return;
        }
        // The listener runs after the request completes, so it keeps the application context for
        // FeedbackHelper instead of the caller's context.
        final Context appContext = context.getApplicationContext();
        // Built once here and returned unchanged by the getHeaders override below, so the token is
        // read at call time, not when Volley sends the request.
        final Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Token " + vf.getCustomerAuthToken());

        // For a user name u the GET goes to apiUrl + "/customer/feedback/u/", and the body must be
        // a JSON array or Volley reports a parse error to the error listener.
        JsonArrayRequest feedbackRequest = new JsonArrayRequest(Request.Method.GET, ApiHandler.apiUrl + "/customer/feedback/" + vf.getCustomerUserName() + "/",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray orderArray) {
                        FeedbackHelper feedbackHelper = FeedbackHelper.getInstance(appContext);
                        // Each element is read as a string; one that cannot be read throws
                        // JSONException, is skipped, and the loop goes on with the next code.
                        for (int i = 0; i < orderArray.length(); i++) {
                            try {
                                feedbackHelper.createFeedbackRequest(orderArray.getString(i));
                            } catch (JSONException e) {
                            }
                        }
                        // The callback gets the whole array as received, including any entries
                        // skipped above.
                        if (volleyCallBack != null) {
                            volleyCallBack.successCallback(orderArray);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (volleyCallBack != null) {
                    volleyCallBack.failureCallback(error);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };

        // A 20000 ms timeout with 0 retries makes a single attempt, so a slow server reaches the
        // error listener after about 20 seconds; the backoff multiplier has no effect without
        // retries.
        feedbackRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        ApiHandler.getInstance(appContext).addToRequestQueue(feedbackRequest);
    }

    /**
     * Sends the feedback built by FeedbackActivity ({order1, order2?, comment, rating, reason?}, or
     * {} when there was nothing to rate). The success callback receives the answer JSONObject.
     */
    public static void addfeedBack(final Context context, JSONObject feedback, final VolleyCallBackInterface volleyCallBack) {
        final VerifyUser vf = new VerifyUser(context);
        if (!vf.isAdminLoggedIn()) {
            if (volleyCallBack != null) {
                volleyCallBack.otherCallback();
            }
            return;
        }
        final Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Token " + vf.getCustomerAuthToken());

        // The feedback object is sent as the body to the same path that getFeedBackOrder reads
        // from.
        FenlarexJsonObjectRequest feedbackRequest = new FenlarexJsonObjectRequest(ApiHandler.apiUrl + "/customer/feedback/" + vf.getCustomerUserName() + "/", feedback,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (volleyCallBack != null) {
                            volleyCallBack.successCallback(response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (volleyCallBack != null) {
                    volleyCallBack.failureCallback(error);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };

        // Unlike getFeedBackOrder, no retry policy is set here, so the request keeps whatever
        // FenlarexJsonObjectRequest sets up.
        ApiHandler.getInstance(context.getApplicationContext()).addToRequestQueue(feedbackRequest);
    }
}
