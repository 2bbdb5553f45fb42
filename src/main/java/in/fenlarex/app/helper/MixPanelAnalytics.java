/*
 * Sends analytics events and user-profile updates to Mixpanel through one static client shared by
 * all methods. The client is null until initializeMixedPanelAnalytics or loginMixPanelAnalytics
 * creates it. Most tracking methods catch the resulting NullPointerException and call
 * loginMixPanelAnalytics with VerifyUser's pending mobile number, so later calls find a client.
 * The profile is keyed by an id built from the stored phone number. Cart changes also adjust two
 * running totals on that profile, and trackRevenue records the cart total as a charge.
 */
package in.fenlarex.app.helper;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import in.fenlarex.app.constants.MixPanelConstants;
import in.fenlarex.app.model.Product;
import in.fenlarex.app.utilities.VerifyUser;
import in.instafresh.app.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MixPanelAnalytics {

  /**
   * Null until one of the two setup methods runs; other methods rely on the catch blocks below to
   * handle that.
   */
  private static MixpanelAPI mixpanel;
  private static String phoneNo;
  private static String addProductEvent = "Added the product";
  private static String removeProductEvent = "Remove the product";
  private static String productsAddedToCart = "products added to cart";
  private static String productCostAddedToCart = "products cost added to cart";

  /**
   * Adds a "description" key to the caller's props object in place before sending it under the
   * event's name.
   */
  public static void trackEvent(Context context, MixPanelConstants.MixPanelEvent event, JSONObject props) {
    try {
      props.put("description", event.eventDescription());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    try {
      mixpanel.track(event.eventName(), props);
    } catch (NullPointerException e) {
      // If the client was null this event is not resent; the login only creates the client for
      // later calls.
      VerifyUser vf = new VerifyUser(context);
      loginMixPanelAnalytics(context, vf.getPendingMobile());
    }
  }

  public static void modifyCartEvent(Context context, Product product, int quantity, String operationType) {
    try {
      JSONObject props = new JSONObject();
      props.put("productId", product.getProductId());
      props.put("productName", product.getName());
      props.put("quantity", quantity);
      // Any operationType other than "add" is treated as a removal.
      if (operationType.equals("add")) {
        mixpanel.track(addProductEvent, props);
        mixpanel.getPeople().increment(productsAddedToCart, 1);
        // The cost total moves by the unit cost per call; with a cost of 40, an add raises it by
        // 40 and a removal lowers it by 40, whatever quantity was passed.
        mixpanel.getPeople().increment(productCostAddedToCart, 1 * product.getCost());
      } else {
        mixpanel.track(removeProductEvent, props);
        mixpanel.getPeople().increment(productsAddedToCart, -1);
        mixpanel.getPeople().increment(productCostAddedToCart, -1 * product.getCost());
      }
    } catch (JSONException e) {
    } catch (NullPointerException e) {
      VerifyUser vf = new VerifyUser(context);
      loginMixPanelAnalytics(context, vf.getPendingMobile());
    }
  }

  public static void initializeMixedPanelAnalytics(Context context, final String phoneNo) {
    String mixpanelToken = context.getResources().getString(R.string.mixpanel_token);
    mixpanel = MixpanelAPI.getInstance(context, mixpanelToken);

    // With "invalid" only the client is created; no identity, counters or super properties are
    // set.
    if (!phoneNo.equals("invalid")) {
      MixPanelAnalytics.phoneNo = phoneNo;
      mixpanel.clearSuperProperties();
      // Links the current distinct id to the phone-based id, which identify then uses for the
      // people profile.
      mixpanel.alias("user" + MixPanelAnalytics.phoneNo + "@shop.example", null);
      mixpanel.getPeople().identify("user" + MixPanelAnalytics.phoneNo + "@shop.example");
      // Both cart totals are reset to zero on every initialization with a valid number.
      mixpanel.getPeople().set(productCostAddedToCart, 0);
      mixpanel.getPeople().set(productsAddedToCart, 0);
      mixpanel.getPeople().set("Phoneno", phoneNo);
      JSONObject props = new JSONObject();
      try {
        props.put("phoneno", phoneNo);
        mixpanel.registerSuperProperties(props);
      } catch (JSONException e) {
      }
    }
  }

  /* Starts Event */
  public static void startEvent(Context context, String event) {
    try {
      // Starts Mixpanel's timer for this event name; a later track of the same name through
      // endEvent records the elapsed time.
      mixpanel.timeEvent(event);
    } catch (NullPointerException e) {
      VerifyUser vf = new VerifyUser(context);
      loginMixPanelAnalytics(context, vf.getPendingMobile());
    }
  }

  /* Finishes Started Event */
  public static void endEvent(Context context, String event) {
    try {
      mixpanel.track(event);
    } catch (NullPointerException e) {
      VerifyUser vf = new VerifyUser(context);
      loginMixPanelAnalytics(context, vf.getPendingMobile());
    }
  }

  //Identifies the logged-in user
  public static void loginMixPanelAnalytics(Context context, final String phoneNo) {
    String mixpanelToken = context.getResources().getString(R.string.mixpanel_token);
    // Unlike initialization, login does not alias or reset the cart counters; it only identifies
    // the user and sets the phone number.
    mixpanel = MixpanelAPI.getInstance(context, mixpanelToken);
    MixPanelAnalytics.phoneNo = phoneNo;
    JSONObject props = new JSONObject();
    try {
      props.put("phoneno", phoneNo);
      mixpanel.registerSuperProperties(props);
    } catch (JSONException e) {
    }
    mixpanel.registerSuperProperties(props);
    // The event identity and the people identity are both set to the same phone-based id.
    mixpanel.identify("user" + MixPanelAnalytics.phoneNo + "@shop.example");
    mixpanel.getPeople().identify("user" + MixPanelAnalytics.phoneNo + "@shop.example");
    mixpanel.getPeople().set("Phoneno", phoneNo);
  }

  public static void setLocation(Context context, String location, String city) {
    JSONObject props = new JSONObject();
    try {
      props.put("City", city);
      props.put("Location", location);
      mixpanel.registerSuperProperties(props);
      mixpanel.getPeople().identify("user" + phoneNo + "@shop.example");
      mixpanel.getPeople().set("City", city);
      mixpanel.getPeople().set("Location", location);
    } catch (JSONException e) {
    } catch (NullPointerException e) {
      VerifyUser vf = new VerifyUser(context);
      loginMixPanelAnalytics(context, vf.getPendingMobile());
    }
  }

  public static void trackRevenue(Context context) {
    // The timestamp uses the device's default time zone and is sent as the charge's $time
    // property.
    String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
    SimpleDateFormat sdfDate = new SimpleDateFormat(DATE_FORMAT_NOW);
    Date now = new Date();
    String strDate = sdfDate.format(now);
    try {
      mixpanel.getPeople().identify("user" + phoneNo + "@shop.example");
      JSONObject properties = new JSONObject();
      properties.put("$time", strDate);
      // The charge amount is the current total from CartHelper at the moment of the call.
      mixpanel.getPeople()
          .trackCharge(CartHelper.getInstance(context.getApplicationContext()).getTotalCost(), properties);
    } catch (JSONException e) {
    } catch (NullPointerException e) {
      VerifyUser vf = new VerifyUser(context);
      loginMixPanelAnalytics(context, vf.getPendingMobile());
    }
  }
}
