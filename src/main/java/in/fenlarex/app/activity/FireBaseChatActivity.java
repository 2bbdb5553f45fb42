package in.fenlarex.app.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

import in.fenlarex.app.R;
import in.fenlarex.app.adapter.FireBaseChatAdapter;
import in.fenlarex.app.fragments.CameraFragment;
import in.fenlarex.app.fragments.CategoryFragment;
import in.fenlarex.app.fragments.ReorderFragment;
import in.fenlarex.app.fragments.SmartFragment;
import in.fenlarex.app.helper.CartHelper;
import in.fenlarex.app.helper.DateChangeHelper;
import in.fenlarex.app.helper.LocationHelper;
import in.fenlarex.app.helper.MixPanelAnalytics;
import in.fenlarex.app.helper.WelcomeMessageHelper;
import in.fenlarex.app.model.FBChatMessage;
import in.fenlarex.app.model.FBChatModelClass;
import in.fenlarex.app.model.Product;
import in.fenlarex.app.services.MyGcmListenerService;
import in.fenlarex.app.services.RegistrationIntentService;
import in.fenlarex.app.services.S3UploadService;
import in.fenlarex.app.utilities.FetchAddressIntentService;
import in.fenlarex.app.utilities.VerifyUser;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's main screen: the customer's chat thread from the chat store, a text box, the
 * locality bar, the cart bar and the bottom panels (catalogue, smart basket, orders, camera) that
 * are shown in sample_chat_fragment.
 */
public class FireBaseChatActivity extends BaseActivity {

    private static final int LOCATION_REQUEST = 101;

    private Firebase chatRef;
    private ChildEventListener chatListener;
    private FireBaseChatAdapter adapter;
    private ListView chatList;
    private EditText chatText;
    private TextView locationBar;
    private FrameLayout sampleChatFragment;
    // The panel's own size and rules from the layout, restored by rescale() after the catalogue
    // has stretched the panel over the whole screen.
    private RelativeLayout.LayoutParams panelLayoutParams;
    private CartHelper cartHelper;
    // 0 no location fix, 1 a locality is being looked up, 2 a locality was already stored.
    private int locationFetchMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        onCreateDrawer(toolbar);

        cartHelper = CartHelper.getInstance(getApplicationContext());
        locationFetchMode = getIntent().getIntExtra("in.fenlarex.app.LOCATION_FETCH_MODE", 0);

        sampleChatFragment = (FrameLayout) findViewById(R.id.sample_chat_fragment);
        panelLayoutParams = new RelativeLayout.LayoutParams(
                (RelativeLayout.LayoutParams) sampleChatFragment.getLayoutParams());

        adapter = new FireBaseChatAdapter(this);
        chatList = (ListView) findViewById(R.id.chatList);
        chatList.setAdapter(adapter);

        chatText = (EditText) findViewById(R.id.chatText);
        findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendChatMessage();
            }
        });

        locationBar = (TextView) findViewById(R.id.locationBar);
        locationBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(FireBaseChatActivity.this, LocationActivity.class), LOCATION_REQUEST);
            }
        });

        findViewById(R.id.shopButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shopNow();
            }
        });
        findViewById(R.id.smartButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPanel(new SmartFragment());
            }
        });
        findViewById(R.id.ordersButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPanel(new ReorderFragment());
            }
        });
        findViewById(R.id.cameraButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPanel(new CameraFragment());
            }
        });
        findViewById(R.id.cartView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FireBaseChatActivity.this, CheckoutActivity.class));
            }
        });

        // The customer's messages live under their user name. Records written here, and those the
        // store side writes, arrive through the listener: a new one is added to the list, a
        // changed one (sent/read) updates its ticks.
        Firebase.setAndroidContext(getApplicationContext());
        chatRef = new Firebase(getString(R.string.chat_store_url))
                .child(new VerifyUser(getApplicationContext()).getCustomerUserName());
        chatListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                adapter.addItem(new FBChatMessage(dataSnapshot.getKey(), readRecord(dataSnapshot)));
                scrollToLast();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                adapter.updateItem(new FBChatMessage(dataSnapshot.getKey(), readRecord(dataSnapshot)));
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // Messages are never deleted from a thread, and the list has no removal.
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
                // The list orders itself by time, not by the store's order.
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                // Nothing to show: the list keeps what it has.
            }
        };
        chatRef.addChildEventListener(chatListener);

        // Photo uploads end while the screen may be paused, so their outcome is listened for as
        // long as the screen lives.
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver,
                new IntentFilter(S3UploadService.UPLOAD_FINISHED));
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver,
                new IntentFilter(S3UploadService.UPLOAD_FAILED));
        // Likewise the end of a locality detection that found none.
        LocalBroadcastManager.getInstance(this).registerReceiver(notDetectedReceiver,
                new IntentFilter(FetchAddressIntentService.LOCALITY_NOT_DETECTED));

        // Sends this install's push token to the backend, unless it has it already.
        startService(new Intent(this, RegistrationIntentService.class));

        Intent intent = getIntent();
        if (savedInstanceState == null) {
            if (intent.getBooleanExtra("WELCOME", false)) {
                WelcomeMessageHelper.displayWelcomeMessage(this);
            }
            if (intent.getBooleanExtra("ADD_PRODUCT", false)) {
                shopNow();
            }
            if (intent.getBooleanExtra("ORDER_COMPLETED", false)) {
                // The order just placed is shown in the order list; the cart bar is redrawn in
                // onResume.
                openPanel(new ReorderFragment());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        DateChangeHelper.checkDateChange(this);
        updateLocationBar();
        refreshCart();
        resetAdapters();
        // Above the low-priority receiver that posts the chat notification: while the thread is
        // on screen, the notification is cancelled.
        IntentFilter chatNotificationFilter = new IntentFilter(MyGcmListenerService.ACTION_CHAT_NOTIFICATION);
        chatNotificationFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY - 1);
        registerReceiver(chatNotificationReceiver, chatNotificationFilter);
        // A product load follows every change of the stored locality (also the one detected at
        // start), so the bar is redrawn after each.
        LocalBroadcastManager.getInstance(this).registerReceiver(productsReceiver,
                new IntentFilter("fenlarex_products_loaded"));
        LocalBroadcastManager.getInstance(this).registerReceiver(productsReceiver,
                new IntentFilter("fenlarex_products_not_loaded"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(chatNotificationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(productsReceiver);
    }

    @Override
    protected void onDestroy() {
        chatRef.removeEventListener(chatListener);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notDetectedReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver chatNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setResultCode(Activity.RESULT_CANCELED);
        }
    };

    private BroadcastReceiver productsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateLocationBar();
        }
    };

    private BroadcastReceiver notDetectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            locationFetchMode = 0;
            updateLocationBar();
        }
    };

    /**
     * A finished upload hides its row's wheel; a failed one shows retry on its row.
     */
    private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (S3UploadService.UPLOAD_FAILED.equals(intent.getAction())) {
                adapter.addFailed(intent.getStringExtra(S3UploadService.PARAM1));
            } else {
                adapter.removeTemp(intent.getStringExtra(S3UploadService.PARAM1));
            }
            resetAdapters();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of the panels' own requests are passed on to them by the super call.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LOCATION_REQUEST) {
            updateLocationBar();
        }
    }

    /**
     * A panel's inner page (e.g. an order's detail over the order list) goes back to the page
     * below it; otherwise an open panel is closed; otherwise the screen is left.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else if (fragmentManager.findFragmentById(R.id.sample_chat_fragment) != null) {
            closePanel();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows the product catalogue in the bottom panel.
     */
    public void shopNow() {
        openPanel(new CategoryFragment());
    }

    /**
     * Recomputes the cart from the stored counts and shows the cart bar, or hides it when the
     * cart is empty.
     */
    public void refreshCart() {
        cartHelper.calculateCart();
        if (cartHelper.isCartEmpty()) {
            cartHelper.hideCart(this);
        } else {
            cartHelper.showCart(this);
        }
    }

    /**
     * Shows the stored locality as "locality, city", or while none is stored whether one is still
     * being detected.
     */
    public void updateLocationBar() {
        LocationHelper locationHelper = LocationHelper.getInstance(getApplicationContext());
        if (locationHelper.isLocationSet()) {
            locationBar.setText(locationHelper.getSubLocality1() + ", " + locationHelper.getCity());
        } else if (locationFetchMode == 1) {
            locationBar.setText("DETECTING LOCATION");
        } else {
            locationBar.setText("UNABLE TO DETECT LOCALITY");
        }
    }

    /**
     * Gives the bottom panel back its own size after the catalogue stretched it.
     */
    public void rescale() {
        sampleChatFragment.setLayoutParams(new RelativeLayout.LayoutParams(panelLayoutParams));
    }

    public static void hide_keyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    public void scrollToLast() {
        chatList.setSelection(adapter.getCount() - 1);
    }

    /**
     * Marks the photo at this path as uploading, so its row shows the progress wheel.
     */
    public void addTemp(String path) {
        adapter.addTemp(path);
    }

    /**
     * Posts an own photo message. The row shows the photo from the local path; the record is
     * stored under the photo's upload key (with "/" made "_", which a store key cannot hold), so
     * the shop can find the uploaded file.
     */
    public void sendImageChatMessage(String localPath, String s3Key) {
        long now = System.currentTimeMillis();
        chatRef.child(s3Key.replace('/', '_'))
                .setValue(storeRecord(new FBChatModelClass(localPath, false, 0, "M", now, now, 0, "img")));
    }

    /**
     * Reloads the upload state of the photo rows and redraws them.
     */
    public void resetAdapters() {
        adapter.resetOrders(this);
        adapter.notifyDataSetChanged();
    }

    /**
     * "+" of a product row in a panel: one more in the cart.
     */
    public void addToCartButtonClickHandler(View v) {
        final ListView productListView = (ListView) v.getParent().getParent().getParent();
        int position = productListView.getPositionForView((View) v.getParent().getParent());
        Product product = (Product) productListView.getItemAtPosition(position);
        cartHelper.addProductToCart(product.getProductId(), 1);
        View productView = (View) v.getParent().getParent();
        TextView productCountText = (TextView) productView.findViewById(R.id.productCount);
        productCountText.setText(String.valueOf(cartHelper.getCountOfProductById(product.getProductId())));
        TextView productCostInCartText = (TextView) productView.findViewById(R.id.productCostInCart);
        float productCostInCart = cartHelper.getProductCostInCart(product.getProductId());
        productCostInCartText.setVisibility(View.VISIBLE);
        productCostInCartText.setText("Rs " + String.format("%.1f", productCostInCart));
        cartHelper.showCart(this);
        updateCatalogueCart();

        MixPanelAnalytics.modifyCartEvent(this, product, 1, "add");
    }

    /**
     * "-" of a product row in a panel: one less in the cart; the cart bar goes when it is empty.
     */
    public void removeFromCartButtonClickHandler(View v) {
        final ListView productListView = (ListView) v.getParent().getParent().getParent();
        int position = productListView.getPositionForView((View) v.getParent().getParent());
        Product product = (Product) productListView.getItemAtPosition(position);
        cartHelper.removeProductFromCart(product.getProductId(), 1);
        if (cartHelper.getTotalNoOfItemsInCart() == 0) {
            cartHelper.hideCart(this);
        } else {
            cartHelper.showCart(this);
        }
        View productView = (View) v.getParent().getParent();
        TextView productCountText = (TextView) productView.findViewById(R.id.productCount);
        productCountText.setText(String.valueOf(cartHelper.getCountOfProductById(product.getProductId())));
        TextView productCostInCartText = (TextView) productView.findViewById(R.id.productCostInCart);
        float productCostInCart = cartHelper.getProductCostInCart(product.getProductId());
        productCostInCartText.setText("Rs " + String.format("%.1f", productCostInCart));
        if (cartHelper.getCountOfProductById(product.getProductId()) > 0) {
            productCostInCartText.setVisibility(View.VISIBLE);
        } else {
            productCostInCartText.setVisibility(View.INVISIBLE);
        }
        updateCatalogueCart();

        MixPanelAnalytics.modifyCartEvent(this, product, 1, "remove");
    }

    /**
     * Category radio buttons of the catalogue panel.
     */
    public void clickEvent(View view) {
        Fragment panel = getSupportFragmentManager().findFragmentById(R.id.sample_chat_fragment);
        if (panel instanceof CategoryFragment) {
            ((CategoryFragment) panel).clickEvent(view);
        }
    }

    /**
     * The catalogue panel has its own cart icon and count, which follow the cart.
     */
    private void updateCatalogueCart() {
        Fragment panel = getSupportFragmentManager().findFragmentById(R.id.sample_chat_fragment);
        if (panel instanceof CategoryFragment) {
            ((CategoryFragment) panel).actions();
        }
    }

    private void sendChatMessage() {
        String text = chatText.getText().toString().trim();
        if (text.length() == 0) {
            return;
        }
        long now = System.currentTimeMillis();
        chatRef.push().setValue(storeRecord(new FBChatModelClass(text, false, 0, "M", now, now, 0, "text")));
        chatText.setText("");
    }

    /**
     * Replaces whatever the bottom panel shows (and any page opened inside it) with this one.
     */
    private void openPanel(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        rescale();
        sampleChatFragment.setVisibility(View.VISIBLE);
        fragmentManager.beginTransaction().replace(R.id.sample_chat_fragment, fragment).commit();
    }

    /**
     * The removal runs after the caller returns, so a panel that closes itself (the catalogue's
     * close, the camera after a photo) can still reach this activity afterwards.
     */
    private void closePanel() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment panel = fragmentManager.findFragmentById(R.id.sample_chat_fragment);
        fragmentManager.beginTransaction().remove(panel).commit();
        sampleChatFragment.setVisibility(View.GONE);
        rescale();
        hide_keyboard(this);
    }

    /**
     * The record as the store keeps it, under the record's field names. (Handing the object itself
     * to the store would also write its is_reached() getter as an extra "_reached" key.)
     */
    private static Map<String, Object> storeRecord(FBChatModelClass record) {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("content", record.content);
        values.put("sender", record.sender);
        values.put("is_reached", record.is_reached);
        values.put("reached_timestamp", record.reached_timestamp);
        values.put("timestamp", record.timestamp);
        values.put("sent", record.sent);
        values.put("read", record.read);
        values.put("type", record.type);
        return values;
    }

    /**
     * Reads a stored record field by field, so keys that are not the record's own (such as
     * "_reached") are passed over; a missing number reads as 0, and a text field stored as a
     * number (e.g. payment_source 2) reads as its digits.
     */
    private static FBChatModelClass readRecord(DataSnapshot snapshot) {
        FBChatModelClass record = new FBChatModelClass();
        record.content = stringValue(snapshot, "content");
        record.sender = stringValue(snapshot, "sender");
        record.is_reached = Boolean.TRUE.equals(snapshot.child("is_reached").getValue());
        record.reached_timestamp = longValue(snapshot, "reached_timestamp");
        record.timestamp = longValue(snapshot, "timestamp");
        record.sent = longValue(snapshot, "sent");
        record.read = longValue(snapshot, "read");
        record.type = stringValue(snapshot, "type");
        record.transaction_id = stringValue(snapshot, "transaction_id");
        record.amount = longValue(snapshot, "amount");
        record.payment_source = stringValue(snapshot, "payment_source");
        record.status = stringValue(snapshot, "status");
        return record;
    }

    private static String stringValue(DataSnapshot snapshot, String key) {
        Object value = snapshot.child(key).getValue();
        return value == null ? null : String.valueOf(value);
    }

    private static long longValue(DataSnapshot snapshot, String key) {
        Object value = snapshot.child(key).getValue();
        return value == null ? 0 : ((Number) value).longValue();
    }
}
