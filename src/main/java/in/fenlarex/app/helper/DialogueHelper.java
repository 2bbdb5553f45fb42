/*
 * Asks the user whether to place an order while the store is closed, or lets the order go ahead at
 * once when it is open. Config.deliveryTimeMessage returns a code: "M" selects the same-day
 * message and "N" the next-day message. Either case first logs a Mixpanel event stamped with the
 * current time and then shows a yes/no dialog. The caller's DialogueCallBackInterface receives the
 * choice. Any other code skips the dialog and calls positiveCallback directly, so callers put
 * their order-placing code in positiveCallback whatever the store hours.
 */
package in.fenlarex.app.helper;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;

import in.fenlarex.app.constants.MixPanelConstants;
import in.fenlarex.app.model.Config;
import in.fenlarex.app.utilities.DialogueCallBackInterface;

import java.util.Date;

import org.json.JSONObject;

public class DialogueHelper {

    /**
     * Every path ends in either an immediate positiveCallback or a dialog whose Yes and No buttons
     * call positiveCallback and negativeCallback.
     */
    public static void serviceTimeDialogue(final Activity activity, final DialogueCallBackInterface dialogueCallBackInterface) {

        // String.matches needs the whole string to match the pattern, so only a code of exactly
        // "M" takes this branch; "MN" or "m" would not.
        if (Config.deliveryTimeMessage(activity).matches("M")) {
            // Analytics failures are swallowed so that the dialog is still shown if building the
            // JSON or tracking throws.
            try {
                JSONObject mixpanelEventParams = new JSONObject();
                mixpanelEventParams.put("detail", new Date().toString());
                MixPanelAnalytics.trackEvent(activity.getApplicationContext(),
                        MixPanelConstants.MixPanelEvent.store_close_morning_alert,
                        mixpanelEventParams);
            } catch (Exception e) {

            }
            // The content embeds the start time from Config.deliveryStartDisplayActual, with no
            // "tomorrow", because delivery starts later the same day.
            new MaterialDialog.Builder(activity)
                    .title("Store Closed")
                    .content("The store is closed for now. Your order will be delivered after " + Config.deliveryStartDisplayActual(activity) + ". Do you want to place your order?")
                    .positiveText(android.R.string.yes)
                    .negativeText(android.R.string.no)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            dialogueCallBackInterface.positiveCallback();
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            dialogueCallBackInterface.negativeCallback();
                        }

                        // No neutral text is set, so this handler is an empty placeholder.
                        @Override
                        public void onNeutral(MaterialDialog dialog) {

                        }

                    })
                    .show();
        } else if (Config.deliveryTimeMessage(activity).matches("N")) {

            // The night branch logs a separate event name so morning and night closures can be
            // counted apart.
            try {
                JSONObject mixpanelEventParams = new JSONObject();
                mixpanelEventParams.put("detail", new Date().toString());
                MixPanelAnalytics.trackEvent(activity.getApplicationContext(),
                        MixPanelConstants.MixPanelEvent.store_close_night_alert,
                        mixpanelEventParams);
            } catch (Exception e) {

            }
            // Same as the morning dialog except that the text says delivery happens tomorrow.
            new MaterialDialog.Builder(activity)
                    .title("Store Closed")
                    .content("The store is closed for now. Your order will be delivered tomorrow after " + Config.deliveryStartDisplayActual(activity) + ". Do you want to place your order?")
                    .positiveText(android.R.string.yes)
                    .negativeText(android.R.string.no)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            dialogueCallBackInterface.positiveCallback();
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            dialogueCallBackInterface.negativeCallback();
                        }

                        @Override
                        public void onNeutral(MaterialDialog dialog) {

                        }

                    })
                    .show();
        } else {
            // The store is open, so the order proceeds without asking the user.
            dialogueCallBackInterface.positiveCallback();
        }

    }
}
