/*
 * Fetches the app configuration with a GET request and saves it: the reply's config object is
 * wrapped in Config, which writes it to shared preferences. Nothing is returned to the caller.
 */
package in.fenlarex.app.services;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import in.fenlarex.app.model.Config;

import org.json.JSONObject;

public class ConfigApiHandler {

    public static void getConfig(final Context context){

        //Request a jsonobject response from url
        JsonObjectRequest configRequest = new JsonObjectRequest(Request.Method.GET, ApiHandler.apiUrl+"/core/config/", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A missing config key or any exception while saving is swallowed, as are network
                // errors below, so a failed fetch gives no signal to the caller.
                try {
                    Config config = new Config(response.getJSONObject("config"));
                    config.updateConfigSharedprefs(context.getApplicationContext());
                }catch (Exception e){
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        // A 20 second timeout with a retry count of 0.
        configRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Access the RequestQueue through your singleton class.
        ApiHandler apiHandler = ApiHandler.getInstance(context.getApplicationContext());

        apiHandler.addToRequestQueue(configRequest);

    }
}
