/*
 * Shows the cart: it lists the products whose cart count is non-zero, with a footer of total,
 * delivery charge and payable amount, and a checkout bar that leads to the address screen.
 * onCreate wires the views and listeners, then calls initialize, which also runs on every
 * onResume. initialize fills the list from ProductHelper's products and CartHelper's counts; if
 * products are not fetched yet, it registers mMessageReceiver, which fills the list later or hands
 * a failure to ProductHelper. The add and remove handlers change one product's count through
 * CartHelper, redraw that row's quantity and cost, and refresh the footer through
 * setDisplayAmount. An emptied cart switches to the empty-cart panel through navDrawerModeSetup.
 */
package in.fenlarex.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.AlertDialogWrapper;

import in.fenlarex.app.R;
import in.fenlarex.app.adapter.CartAdapter;
import in.fenlarex.app.constants.MixPanelConstants;
import in.fenlarex.app.helper.CartHelper;
import in.fenlarex.app.helper.DateChangeHelper;
import in.fenlarex.app.helper.MixPanelAnalytics;
import in.fenlarex.app.helper.ProductHelper;
import in.fenlarex.app.model.Product;
import in.fenlarex.app.utilities.ProgressWheel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CheckoutActivity extends AppCompatActivity {

    /**
     * Full product list taken from ProductHelper; checkoutProducts is filtered from it.
     */
    private List<Product> products;
    /**
     * Products with a non-zero cart count, handed to the adapter; a new list is built on each
     * initialize call and each products-loaded broadcast.
     */
    private List<Product> checkoutProducts;
    private CartAdapter adapter;

    private TextView loadingOrder;
    private ProgressWheel progressBar1;
    private TextView total;
    private TextView delivery;
    private TextView payable;
    private ListView listView;
    private View footerView;
    private CartHelper cartHelper;
    private ProductHelper productHelper;
    private TextView deliveryChargeWarning;
    private RelativeLayout fixedlayout;
    private LinearLayout emptyCart;
    private ImageView buy_more;
    /**
     * Action names the receiver is registered for; the receiver compares against the literal
     * loaded action rather than this field, so both must change together.
     */
    private String broadcastMessage = "fenlarex_products_loaded";
    private String broadcastFailedMessage = "fenlarex_products_not_loaded";
    private TextView addButton;
    /**
     * Starts from the "navdrawer" extra, but is forced true whenever the cart is found empty,
     * after which navDrawerModeSetup acts on every refresh.
     */
    private boolean navDrawerMode = false;
    private Boolean skipUpdate= false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Records that the cart screen was opened, with no extra properties.
        MixPanelAnalytics.trackEvent(getApplicationContext(), MixPanelConstants.MixPanelEvent.in_cart_screen, new JSONObject());

        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

        setContentView(R.layout.activity_checkout);

        // Only the custom view is shown in the action bar, so its title and buttons come from
        // reorder_actionbar.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.reorder_actionbar);

        buy_more = (ImageView) findViewById(R.id.buy_more);
        emptyCart = (LinearLayout) findViewById(R.id.emptyCart);
        addButton = (TextView) findViewById(R.id.addButton);

        // Buy-more stays hidden unless the intent sets the Reorder or checkcart extra.
        buy_more.setVisibility(View.GONE);

        Intent intent = getIntent();

        navDrawerMode = intent.getBooleanExtra("navdrawer", false);

        if(intent.getBooleanExtra("Reorder", false) || intent.getBooleanExtra("checkcart", false)) {
            buy_more.setVisibility(View.VISIBLE);
        }

        TextView title = (TextView) findViewById(R.id.title);
        title.setText("My instafrsh cart");

        ImageView iv = (ImageView) findViewById(R.id.backButton);

        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                onBackPressed();
            }
        });

        ImageView buyMore = (ImageView) findViewById(R.id.buy_more);

        buyMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Buy-more opens the chat screen in add-product mode, clears the activities above
                // it and closes this one.
                Intent intent = new Intent(CheckoutActivity.this, FireBaseChatActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("ADD_PRODUCT", true);
                startActivity(intent);
                finish();
            }
        });


        products = new ArrayList<>();
        checkoutProducts = new ArrayList<Product>();

        fixedlayout = (RelativeLayout) findViewById(R.id.cartView);

        fixedlayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A zero total blocks checkout with a warning dialog. The tracking call is wrapped
                // so that an exception there cannot stop the dialog from showing.
                if (cartHelper.getTotalCost() == 0) {
                    try {
                        final JSONObject mixpanelEventParams = new JSONObject();
                        MixPanelAnalytics.trackEvent(getApplicationContext(), MixPanelConstants.MixPanelEvent.zero_cart_checkoutactivity, mixpanelEventParams);
                    } catch(Exception e){}
                    new AlertDialogWrapper.Builder(CheckoutActivity.this)
                            .setTitle("Warning")
                            .setMessage("Cart is empty. Please add some products before proceeding.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                else
                {
                    // A non-zero total opens the address screen with the browse mode extra.
                    Intent address_activity = new Intent(CheckoutActivity.this, AddressActivity.class);
                    address_activity.putExtra("in.fenlarex.app.activity.MODE",
                            "in.fenlarex.app.activity.BROWSE" );
                    startActivity(address_activity);

                }
            }
        });

        // Starts empty; initialize or the receiver supplies the real list.
        adapter = new CartAdapter(this, new ArrayList<Product>());

        listView = (ListView) findViewById(R.id.product_list);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The footer is added before setAdapter, which older ListView versions require. The total,
        // delivery and payable views are looked up inside the footer, not in the activity layout.
        footerView = inflater.inflate(R.layout.cart_footer_layout, null, false);
        listView.addFooterView(footerView);

        listView.setAdapter(adapter);

        total = (TextView) footerView.findViewById(R.id.totalCost);
        delivery = (TextView) footerView.findViewById(R.id.deliveryCost);
        payable = (TextView) footerView.findViewById(R.id.payableCost);
        // The warning lives in the activity layout, outside the list footer.
        deliveryChargeWarning = (TextView) findViewById(R.id.deliveryChargeWarning);

        progressBar1 = (ProgressWheel) findViewById(R.id.progressBar1);
        loadingOrder = (TextView) findViewById (R.id.loading_order);

        // onResume calls initialize again, so on first open the cart is built twice, once here and
        // once on resume.
        initialize();
        // A fetch that failed before the screen opened offers its retry, as one failing while it is open.
        if (productHelper.getProductsStatus() == ProductHelper.Status.FAIL) {
            mMessageReceiver.onReceive(this, new Intent(broadcastFailedMessage));
        }
    }

    /**
     * Takes effect only when navDrawerMode is set. An empty cart swaps the list, checkout bar and
     * warning for the empty-cart panel, and its add button opens the chat screen in add-product
     * mode. A cart with items hides the panel and shows the checkout bar and the buy-more button.
     */
    private void navDrawerModeSetup() {
        if (navDrawerMode) {
            if (cartHelper.isCartEmpty()) {
                emptyCart.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                fixedlayout.setVisibility(View.GONE);
                buy_more.setVisibility(View.GONE);
                deliveryChargeWarning.setVisibility(View.GONE);
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(CheckoutActivity.this, FireBaseChatActivity.class);
                        intent.putExtra(MainActivity.ACTION_MESSAGE, "navigation");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("ADD_PRODUCT", true);
                        startActivity(intent);
                        finish();
                    }
                });
            }
            else{
                // A cart filled again elsewhere, after it was emptied here, leaves the panel.
                emptyCart.setVisibility(View.GONE);
                fixedlayout.setVisibility(View.VISIBLE);
                buy_more.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    /**
     * Takes the clicked add button, whose parent is the row part that holds productCount. It adds
     * one unit and redraws that row's quantity and cost from the new count.
     */
    public void addToCartButtonClickHandler(View view) {

        ListView productListView = (ListView) findViewById(R.id.product_list);
        int position = productListView.getPositionForView((View) view.getParent());
        Product product = (Product) productListView.getItemAtPosition(position);

        cartHelper.addProductToCart(product.getProductId(), 1);
        Integer count = cartHelper.getCountOfProductById(product.getProductId());
        View productQuantity = (View) view.getParent();
        TextView productQuantityView = (TextView) productQuantity.findViewById(R.id.productCount);
        // Row quantity is the unit quantity times the count. For example, 250 gm with count 4
        // gives 1000, which shows as "1.0 Kg"; with count 3 it gives 750, which shows as "750 gm".
        Float returnQuantity = product.getQuantity()*count;
        String returnUnit;

        // At 1000 or more, gm becomes Kg and ml becomes L. Any other unit gets an empty unit
        // string but is still divided by 1000.
        if (returnQuantity >= 1000 ) {
            switch (product.getUnit()) {
                case "gm":
                    returnUnit = "Kg";
                    break;
                case "ml":
                    returnUnit = "L";
                    break;
                default:
                    returnUnit = "";
            }
            Float displayQuantity = returnQuantity / 1000;

            productQuantityView.setText( displayQuantity +" "+ returnUnit);
        }
        else
        {
            // A product already in Kg keeps its decimal, e.g. 0.5 Kg with count 3 shows "1.5 Kg".
            // Other units are rounded to whole numbers.
            if(product.getUnit().matches("Kg")) {
                productQuantityView.setText(returnQuantity+" "+product.getUnit());
            }
            else
                productQuantityView.setText(String.valueOf(Math.round(returnQuantity))+" "+product.getUnit());

        }
        // The cost view sits one level higher, in the button's grandparent.
        View parent = (View) productQuantity.getParent();
        TextView productCost = (TextView) parent.findViewById(R.id.productCostInCart);
        Float prodCost = product.getCost();
        // For example, a cost of 40.0 with count 3 shows "Rs 120.0".
        Float returnCost = (prodCost*count);


        productCost.setText("Rs " + String.format("%.1f", returnCost));

        setDisplayAmount();
    }


    /**
     * Redraws the footer amounts to one decimal, with payable equal to total plus delivery; a
     * total of 180 and delivery of 20 show "Rs 200.0".
     */
    private void setDisplayAmount()
    {
        total.setText("Rs " + String.format("%.1f", cartHelper.getTotalCost()));
        delivery.setText("Rs " + String.format("%.1f", cartHelper.getDeliveryCharge()));
        payable.setText("Rs " + String.format("%.1f", (cartHelper.getTotalCost() + cartHelper.getDeliveryCharge())));
        // The free-delivery hint appears only while the list is visible, the free-delivery
        // threshold is non-zero and a delivery charge actually applies.
        if (listView.getVisibility() == View.VISIBLE)
        {
            if(cartHelper.getFreeDeliveryAmount() == 0){
                deliveryChargeWarning.setVisibility(View.GONE);
            }
            else if(cartHelper.getDeliveryCharge() == 0){
                deliveryChargeWarning.setVisibility(View.GONE);
            }
            else {
                deliveryChargeWarning.setText("Free delivery on orders above Rs." + (String.valueOf(cartHelper.getFreeDeliveryAmount())) + " only");
                deliveryChargeWarning.setVisibility(View.VISIBLE);
            }
        }
        else
            deliveryChargeWarning.setVisibility(View.GONE);
    }

    /**
     * The remove button sits one level deeper than the add button, so the row is found through two
     * getParent calls. Removing the last unit needs confirmation; any other count drops one unit
     * at once.
     */
    public void removeFromCartButtonClickHandler(final View view) {

        ListView productListView = (ListView) findViewById(R.id.product_list);
        int position = productListView.getPositionForView((View) view.getParent().getParent());
        final Product product = (Product) productListView.getItemAtPosition(position);

        if (cartHelper.getCountOfProductById(product.getProductId()) == 1)
        {

            try {
                final JSONObject mixpanelEventParams = new JSONObject();
                MixPanelAnalytics.trackEvent(getApplicationContext(), MixPanelConstants.MixPanelEvent.remove_item_from_cart_checkoutactivity, mixpanelEventParams);
            } catch(Exception e){}

            // The dialog does not block. The code after it runs right away with the count still 1,
            // so the row keeps its old values until Ok removes the item from the cart and from the
            // adapter.
            new AlertDialogWrapper.Builder(CheckoutActivity.this)
                    .setTitle("Warning")
                    .setMessage("Are you sure, you want delete the item from the cart?")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            cartHelper.removeProductFromCart(product.getProductId(), 1);
                            adapter.getProductList().remove(product);
                            adapter.notifyDataSetChanged();
                            setDisplayAmount();
                            dialog.dismiss();
                            // Emptying the cart forces navDrawerMode on, so navDrawerModeSetup
                            // swaps in the empty-cart panel.
                            if (cartHelper.isCartEmpty()) {
                                listView.setVisibility(View.GONE);
                                navDrawerMode = true;
                                navDrawerModeSetup();
                            }
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
        else {
            cartHelper.removeProductFromCart(product.getProductId(), 1);
        }

        Integer count = cartHelper.getCountOfProductById(product.getProductId());
        // Same quantity and cost redraw as in the add handler, using the count after removal.
        View productQuantity = (View) view.getParent();
        TextView productQuantityView = (TextView) productQuantity.findViewById(R.id.productCount);
        Float returnQuantity = product.getQuantity()*count;
        String returnUnit;

        if (returnQuantity >= 1000 ) {
            switch (product.getUnit()) {
                case "gm":
                    returnUnit = "Kg";
                    break;
                case "ml":
                    returnUnit = "L";
                    break;
                default:
                    returnUnit = "";
            }
            Float displayQuantity = returnQuantity / 1000;

            productQuantityView.setText( displayQuantity +" "+ returnUnit);
        }
        else
        {
            if(product.getUnit().matches("Kg")) {
                productQuantityView.setText((returnQuantity)+" "+product.getUnit());
            }
            else
                productQuantityView.setText(String.valueOf(Math.round(returnQuantity))+" "+product.getUnit());
        }

        View parent = (View) productQuantity.getParent();
        TextView productCost = (TextView) parent.findViewById(R.id.productCostInCart);
        Float prodCost = product.getCost();
        Float returnCost = (prodCost*count);


        productCost.setText("Rs " + String.format("%.1f", returnCost));

        setDisplayAmount();
        // Only the non-dialog path can reach a zero count here; on the dialog path the item is
        // removed from the list in the Ok callback.
        if (cartHelper.getCountOfProductById(product.getProductId()) == 0) {

            adapter.remove(product);
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilds the list so that cart changes made on other screens show on return.
        // DateChangeHelper then runs its check with this activity.
        initialize();
        DateChangeHelper.checkDateChange(this);
    }

    /**
     * Used when products had not loaded yet during initialize(). It fills the cart the same way
     * initialize does, but calculateCart runs before the filter loop, and it starts a new
     * checkoutProducts list, so a later load does not list the products again.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Any intent whose action is not the loaded action, including the failure action,
            // takes the failure branch.
            if(intent.getAction() != null && intent.getAction().equals("fenlarex_products_loaded"))
            {
                progressBar1.setVisibility(View.GONE);
                loadingOrder.setVisibility(View.GONE);
                fixedlayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);
                products = productHelper.getProducts();

                // Totals are recalculated before the filter and the footer refresh use the counts.
                cartHelper.calculateCart();
                checkoutProducts = new ArrayList<Product>();

                for (Product product : products) {
                    if(cartHelper.getCountOfProductById(product.getProductId()) != 0)
                    {
                        checkoutProducts.add(product);
                    }
                }

                setDisplayAmount();
                adapter.setProductList(checkoutProducts);
                adapter.notifyDataSetChanged();
                // An empty cart hides the list and forces navDrawerMode, the same as in
                // initialize.
                if (cartHelper.isCartEmpty()) {
                    listView.setVisibility(View.GONE);
                    navDrawerMode = true;
                }
                else
                    listView.setVisibility(View.VISIBLE);

                navDrawerModeSetup();
            }
            else
            {
                // The fetch failed: the wheel goes and the retry dialog is shown.
                progressBar1.setVisibility(View.GONE);
                loadingOrder.setVisibility(View.GONE);
                // ProductHelper decides how the failure is shown, with this activity as the
                // context.
                productHelper.handleStatus(CheckoutActivity.this);
            }
        }
    };


    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver that initialize may have registered while waiting for products.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Fetches the helper singletons and starts a new checkoutProducts list on every call. If
     * products are not loaded yet, it hides the list and checkout bar and waits for the
     * products-loaded or products-not-loaded local broadcast. Each such call registers the
     * receiver afresh, so it runs once per broadcast.
     */
    private void initialize() {

        productHelper = ProductHelper.getInstance(getApplicationContext());
        cartHelper = CartHelper.getInstance(getApplicationContext());

        checkoutProducts = new ArrayList<Product>();

        // With products ready, the list is filled at once; the filter runs before calculateCart
        // here, the reverse of the receiver's order.
        if (productHelper.isFetchedSuccess()) {
            progressBar1.setVisibility(View.GONE);
            loadingOrder.setVisibility(View.GONE);

            cartHelper = CartHelper.getInstance(getApplicationContext());
            products = productHelper.getProducts();

            for (Product product : products) {
                if(cartHelper.getCountOfProductById(product.getProductId()) != 0)
                {
                    checkoutProducts.add(product);
                }
            }

            cartHelper.calculateCart();
            setDisplayAmount();
            adapter.setProductList(checkoutProducts);
            adapter.notifyDataSetChanged();
            // An empty cart hides the list and forces navDrawerMode on, so navDrawerModeSetup
            // shows the empty-cart panel.
            if (cartHelper.isCartEmpty()) {
                listView.setVisibility(View.GONE);
                navDrawerMode = true;
            }
            else
                listView.setVisibility(View.VISIBLE);

            navDrawerModeSetup();
        }
        else
        {
            // Unregistering first keeps repeated initialize calls from stacking registrations.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(broadcastMessage));
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(broadcastFailedMessage));
            // The checkout bar and list stay hidden until a broadcast arrives; the progress wheel
            // and loading text are left showing.
            fixedlayout.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }


    }
}
