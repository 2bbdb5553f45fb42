/*
 * Places an order for the current cart and, on success, records it locally and empties the cart.
 * The request body holds the cart helper's coupon and delivery charge plus the chosen payment
 * type, and the cart id is part of the URL. A successful reply is broadcast within the app with
 * its optional messages. Each ordered product and then the order header are stored through the
 * order helper, revenue is tracked, and the cart is deleted. A failed reply is tracked as an
 * order-failed event and reported through the order helper's failure broadcast.
 */
package in.fenlarex.app.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.fenlarex.app.activity.SummaryActivity;
import in.fenlarex.app.constants.MixPanelConstants;
import in.fenlarex.app.helper.CartHelper;
import in.fenlarex.app.helper.MixPanelAnalytics;
import in.fenlarex.app.helper.OrderHelper;
import in.fenlarex.app.utilities.FenlarexJsonObjectRequest;
import in.fenlarex.app.utilities.VerifyUser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OrderApiHandler {

    /**
     * The caller's context must be a SummaryActivity, because it is cast to show the loader before
     * the request is built.
     */
    public static void createOrder(final Context context, final String paymentType) {
        final Context appContext = context.getApplicationContext();
        HashMap<String, String> params = new HashMap<>();
        ((SummaryActivity)context).showLoader();

        final CartHelper cartHelper = CartHelper.getInstance(context.getApplicationContext());
        params.put("coupon", cartHelper.getCouponCode());
        params.put("paymentmethod", paymentType);
        String source = "android";
        params.put("source", source);
        params.put("delivery_charge", String.valueOf(cartHelper.getDeliveryCharge()));
        // The cart id is turned into text for the path; for example a cart id of 42 posts to
        // /order/create/42/.
        FenlarexJsonObjectRequest req = new FenlarexJsonObjectRequest(ApiHandler.apiUrl +  "/order/create/" + new Integer(cartHelper.getCartId()).toString()+"/", new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JsonParser parser = new JsonParser();

                        // The org.json reply is parsed again as a Gson tree from its text form, so
                        // the checks below can use isJsonNull.
                        JsonObject o = (JsonObject)parser.parse(response.toString());

                        Intent placedIntent = new Intent("fenlarex_order_placed");
                        // Each optional message is sent as an empty string when the key is absent,
                        // JSON null or empty, so receivers always find all three extras.
                        if(o.get("thankyou_message") == null || o.get("thankyou_message").isJsonNull() || o.get("thankyou_message").getAsString().isEmpty())
                            placedIntent.putExtra("THANKU_EXTRA_ORDER", "");
                        else
                            placedIntent.putExtra("THANKU_EXTRA_ORDER", o.get("thankyou_message").getAsString());
                        if(o.get("campaign_message") == null || o.get("campaign_message").isJsonNull() || o.get("campaign_message").getAsString().isEmpty())
                            placedIntent.putExtra("CAMPAIGN_EXTRA_ORDER", "");
                        else
                            placedIntent.putExtra("CAMPAIGN_EXTRA_ORDER", o.get("campaign_message").getAsString());
                        if(o.get("other_message") == null || o.get("other_message").isJsonNull() || o.get("other_message").getAsString().isEmpty())
                            placedIntent.putExtra("OTHER_EXTRA_ORDER", "");
                        else
                            placedIntent.putExtra("OTHER_EXTRA_ORDER", o.get("other_message").getAsString());
                        // The placed broadcast goes out before the order is stored locally and
                        // before the cart is cleared.
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(placedIntent);

                        // code, total_cost and ordered_products are read without checks, so the
                        // reply must carry them.
                        String orderNo = o.get("code").getAsString();

                        // The date is taken once, so every product row and the header get the same
                        // timestamp string.
                        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        Date date = new Date();

                        String dateTime = dateFormat.format(date);
                        String coupon =null;
                        if(o.get("coupon") == null || o.get("coupon").isJsonNull() || o.get("coupon").getAsString().isEmpty())
                            coupon = null;
                        else
                            coupon = o.get("coupon").getAsString();

                        String discount_amt = null;
                        String payable_amt;
                        String delivery_charges = "0.00";
                        // A missing, null or empty discount is stored as 0.00, while a missing
                        // coupon stays null.
                        if(o.get("discount") == null || o.get("discount").isJsonNull() || o.get("discount").getAsString().isEmpty())
                            discount_amt = "0.00";
                        else
                            discount_amt = o.get("discount").getAsString();

                        payable_amt = o.get("total_cost").getAsString();

                        // Any exception here, such as a missing delivery_charges key, leaves the
                        // 0.00 default in place.
                        try {
                            if(o.get("delivery_charges").getAsString().isEmpty())
                                delivery_charges = "0.00";
                            else
                                delivery_charges = o.get("delivery_charges").getAsString();
                        }catch (Exception e) {}

                        JsonArray orderedProducts = o.getAsJsonArray("ordered_products");
                        for(int i=0; i < orderedProducts.size(); i++){
                            JsonObject  ordered = orderedProducts.get(i).getAsJsonObject();
                            String code = ordered.get("code").getAsString();
                            String name = ordered.get("name").getAsString();
                            String sku = ordered.get("SKU").getAsString();
                            String cost = ordered.get("unit_price").getAsString();
                            String minimum_quantity = ordered.get("minimum_quantity").getAsString();
                            String display_unit = ordered.get("display_unit").getAsString();
                            String number = ordered.get("number").getAsString();
                            // One row is inserted per line item, keyed by the order code, before
                            // the header row.
                            OrderHelper.getInstance(appContext).insertOrder(orderNo,code,dateFormat.format(date),name,sku,cost,minimum_quantity,number,display_unit);

                        }



                        OrderHelper.getInstance(appContext).insertOrderHeader(orderNo,dateFormat.format(date),discount_amt,payable_amt,coupon,delivery_charges);
                        MixPanelAnalytics.trackRevenue(appContext);

                        // The cart is deleted last, only after the local records and the revenue
                        // event.
                        CartHelper.getInstance(appContext).deleteCart();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMessage = "Sorry, we are not able to reach the server.";
                String errorType = "orderServerFailed";
                JSONObject eventProperties = new JSONObject();
                try {
                    // The raw server body is attached when present. With no network response the
                    // exception is caught and the event is sent without content.
                    eventProperties.put("content", new String(error.networkResponse.data));
                } catch (Exception e) {
                }
                MixPanelAnalytics.trackEvent(context.getApplicationContext(), MixPanelConstants.MixPanelEvent.order_failed, eventProperties);

                // The failure always reports the same type and message, whatever the HTTP status.
                OrderHelper.getInstance(appContext).sendOrderFailBroadCast(context, errorType, errorMessage,"");
            }

        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers are built when the request is sent and use the admin token from
                // VerifyUser.
                VerifyUser vf = new VerifyUser(context);
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Token " + vf.getAdminAuthToken());

                return headers;

            }
        };

        ApiHandler apiHandler = ApiHandler.getInstance(appContext);
        apiHandler.addToRequestQueue(req);
    }
}
