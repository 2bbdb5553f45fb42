package in.fenlarex.app.utilities;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * A POST of a JSON body that answers a JSON object. It waits 20 seconds and is never retried,
 * so a call such as /order/create/ is not sent twice.
 */
public class FenlarexJsonObjectRequest extends JsonObjectRequest {

    public FenlarexJsonObjectRequest(String url, JSONObject jsonRequest,
                                     Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, url, jsonRequest, listener, errorListener);
        setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }
}
