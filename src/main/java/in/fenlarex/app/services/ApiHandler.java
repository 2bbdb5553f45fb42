package in.fenlarex.app.services;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue, and where the backend is.
 */
public class ApiHandler {

    // Bare host name: ProductApiHandler builds its URIs with it.
    public static String apiHost = "127.0.0.1";
    // Base of every backend path; the paths start with "/".
    public static String apiUrl = "https://" + apiHost + "/api/v1";

    private static ApiHandler mInstance;
    private RequestQueue mRequestQueue;
    private Context mContext;

    private ApiHandler(Context context) {
        mContext = context.getApplicationContext();
        mRequestQueue = getRequestQueue();
    }

    public static synchronized ApiHandler getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ApiHandler(context);
        }
        return mInstance;
    }

    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext);
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }
}
