package in.fenlarex.app.utilities;

import com.android.volley.VolleyError;

/**
 * Callback that the api handlers report a server call through: success with the parsed answer,
 * failure with the Volley error, or "other" when the call was not made (e.g. not logged in).
 */
public interface VolleyCallBackInterface {

    void successCallback(Object response);

    void failureCallback(VolleyError error);

    void otherCallback();
}
