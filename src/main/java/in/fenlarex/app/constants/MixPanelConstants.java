/*
 * Defines each analytics event as an enum constant that carries a display name and a description.
 * Callers pass a constant to MixPanelAnalytics.trackEvent, as ReorderListFragmentAdapter does.
 */
package in.fenlarex.app.constants;

/**
 * Names and descriptions of the analytics events the app tracks.
 */
public class MixPanelConstants {

    /**
     * ordinal() follows declaration order, so inserting or moving a constant shifts the ordinals
     * of every constant after it.
     */
    public enum MixPanelEvent {

        // Screens
        in_catalog_screen("In Catalog Screen", "User opened the product catalogue"),
        in_cart_screen("In Cart Screen", "User opened the cart"),
        in_address_screen("In Address Screen", "User opened the address list"),
        in_reorder_screen("In Reorder Screen", "User opened the list of past orders"),

        // Products
        products_loading("Products Loading", "Products of the selected locality are being fetched"),
        products_fetch_success("Products Fetch Success", "Products of the selected locality were fetched"),
        products_fetch_fail("Products Fetch Fail", "Products of the selected locality could not be fetched"),
        product_load_network_error("Product Load Network Error", "Retry dialog shown after a network error while loading products"),
        no_location_product_list("No Location Product List", "Catalogue opened without a locality set"),
        no_product_in_locality_productactivity("No Product In Locality Catalog", "No products available in the selected locality (catalogue)"),
        click_close_string("Click Close Search Text", "User cleared the product search text in chat"),
        click_close_minimize("Click Close Minimize", "User closed the product panel in chat"),

        // Cart and checkout
        zero_cart_checkoutactivity("Zero Cart Checkout", "User tried to check out an empty cart"),
        remove_item_from_cart_checkoutactivity("Remove Item From Cart", "User was asked to confirm removing the last unit of an item from the cart"),
        product_unavailable_checkout("Product Unavailable Checkout", "Products changed or became unavailable when applying a coupon"),
        cart_update_failed("Cart Update Failed", "Server cart could not be updated"),
        coupon_applying("Coupon Applying", "User applied a coupon code"),
        coupon_applied("Coupon Applied", "Coupon code was accepted"),
        coupon_failed("Coupon Failed", "Coupon code was rejected or could not be checked"),

        // Address
        locality_mismatch_on_address_select("Locality Mismatch On Address Select", "Delivery address locality differs from the shopping locality"),
        empty_cart_address_activity("Empty Cart Address Activity", "User was warned that changing locality from the address list empties the cart"),
        empty_cart_edit_fragment("Empty Cart Edit Address", "User was warned that changing locality while editing an address empties the cart"),
        empty_cart_click_place_order("Empty Cart Click Place Order", "Cart was emptied by a locality change when the address was saved"),

        // Order and payment
        store_close_morning_alert("Store Close Morning Alert", "Store closed alert shown before delivery hours"),
        store_close_night_alert("Store Close Night Alert", "Store closed alert shown after delivery hours"),
        proceed_payment("Proceed Payment", "User placed the order from the payment screen"),
        paymentgateway_failed("Payment Gateway Failed", "Payment gateway reported a failed payment"),
        order_success("Order Success", "Order was placed"),
        order_failed("Order Failed", "Order could not be placed on the server"),
        photo_order_failed("Photo Order Failed", "Photo order could not be uploaded"),

        // Reorder
        no_product_in_locality_reorderhistory("No Product In Locality Reorder", "No products available in the selected locality (reorder)"),
        product_fetch_reorderhistory("Product Fetch Reorder", "Products are being fetched to reorder a past order"),
        product_fetch_fail_reorderhistory("Product Fetch Fail Reorder", "Products could not be fetched to reorder a past order"),
        /**
         * ReorderListFragmentAdapter tracks this both for a direct reorder and when the user picks
         * "Change locality" in the empty-catalogue dialog.
         */
        clicked_reorder_button("Clicked Reorder Button", "User tapped reorder on a past order"),
        /**
         * Sent with a detail parameter holding the missing items' names as one list string.
         */
        unavailable_item_in_reorder("Unavailable Item In Reorder", "Some items of the past order are not available now"),

        // Feedback
        feedback_open("Feedback Open", "Feedback screen opened"),
        feedback_submit("Feedback Submit", "User submitted order feedback"),
        feedback_cancelled("Feedback Cancelled", "User left the feedback screen without submitting");

        /**
         * Display label, kept apart from Enum.name(), which still returns the constant's
         * identifier such as in_catalog_screen; this private field does not override that final
         * method.
         */
        private final String name;
        /**
         * Human-readable explanation, reachable only through eventDescription.
         */
        private final String description;

        /**
         * Enum constructors are implicitly private, so the constants declared above are the only
         * events there can be.
         */
        MixPanelEvent(String name, String description) {
            this.name = name;
            this.description = description;
        }

        /**
         * Returns the display label, e.g. "In Cart Screen" for in_cart_screen, not the identifier.
         */
        public String eventName() {
            return name;
        }

        public String eventDescription() {
            return description;
        }
    }
}
