/*
 * Downloads one image through the shared Volley queue and reports the decoded bitmap or the error
 * to the caller's callback. The callback must not be null, because both listeners call it without
 * a check.
 */
package in.fenlarex.app.services;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import in.fenlarex.app.utilities.VolleyCallBackInterface;

public class ImageDownloaderHandler {

    /**
     * Fetches the picture at url at its full size; success hands the decoded Bitmap to the
     * callback, an error hands over the VolleyError.
     */
    public static void imageDownload(Context context, String url, final VolleyCallBackInterface volleyCallBackInterface) {
        // A max width and height of 0 turn off scaling, and ARGB_8888 uses 4 bytes a pixel, so a
        // 1000 by 1000 picture takes about 4 MB of memory.
        ImageRequest request = new ImageRequest(url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        volleyCallBackInterface.successCallback(bitmap);
                    }
                }, 0, 0, Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        volleyCallBackInterface.failureCallback(error);
                    }
                });
        ApiHandler.getInstance(context.getApplicationContext()).addToRequestQueue(request);
    }
}
