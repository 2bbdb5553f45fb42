/*
 * Fetches the list of localities from the customer API with a Volley GET and parses the JSON array
 * into Locality objects with Gson. It stores both the raw JSON text and the parsed list in the
 * LocationHelper singleton, then hands the helper's list to the optional callback. Request errors
 * go straight to the callback's failure method. The method returns at once, and all results arrive
 * later through Volley's listeners.
 */
package in.fenlarex.app.services;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import in.fenlarex.app.helper.LocationHelper;
import in.fenlarex.app.model.Locality;
import in.fenlarex.app.utilities.VolleyCallBackInterface;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class LocationApiHandler {

    public static void setLocalities(final Context context, final VolleyCallBackInterface volleyCallBackInterface) {

        String url = ApiHandler.apiUrl + "/customer/localities/";

        // The null request body makes this a plain GET with no payload. The listener below runs
        // only for a successful response.
        JsonArrayRequest localitiesObjRequest = new JsonArrayRequest(Request.Method.GET, url,
                (String) null, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {

                // Only fields marked with Gson's Expose annotation are filled from the JSON, so
                // any Locality field without it keeps its default value. serializeNulls affects
                // only output.
                final Gson gson = new GsonBuilder().serializeNulls().excludeFieldsWithoutExposeAnnotation().create();
                final Type localitiesType = new TypeToken<ArrayList<Locality>>() {
                }.getType();
                List<Locality> localities = gson.fromJson(response.toString(), localitiesType);

                // The raw JSON string is saved before the parsed list is set, so the helper holds
                // both forms. The callback then gets the helper's list rather than the local
                // variable.
                LocationHelper.getInstance(context.getApplicationContext()).saveLocalities(response.toString());
                LocationHelper.getInstance(context.getApplicationContext()).setLocalities(localities);

                if (volleyCallBackInterface != null) {
                    volleyCallBackInterface.successCallback(LocationHelper.getInstance(context.getApplicationContext()).getLocalities());
                }

            }
        }, new Response.ErrorListener()

        {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (volleyCallBackInterface != null) {
                    volleyCallBackInterface.failureCallback(error);
                }
            }
        }
        );

        // Access the RequestQueue through the singleton class.
        ApiHandler.getInstance(context.getApplicationContext()).
                addToRequestQueue(localitiesObjRequest);
    }
}
