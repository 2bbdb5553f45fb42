/*
 * Base activity for screens with a navigation drawer. A subclass calls onCreateDrawer with its
 * toolbar once its layout is set, and then receives drawer taps through onDrawerItemSelected. A
 * tap resets the drawer adapter, and displayItem turns the position into a label and starts the
 * matching screen, a share sheet or a logout dialog. Logout clears stored preferences, orders and
 * contacts, then restarts the app from SplashScreen in a fresh task. The order and address helpers
 * are fetched in onCreate and again on every resume. Results from the started screens reach
 * onActivityResult, which only passes them to the superclass.
 */
package in.fenlarex.app.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import in.fenlarex.app.R;
import in.fenlarex.app.adapter.FragmentDrawer;
import in.fenlarex.app.fragments.HomeFragment;
import in.fenlarex.app.helper.AddressHelper;
import in.fenlarex.app.helper.DBHelper;
import in.fenlarex.app.helper.OrderHelper;
import in.fenlarex.app.utilities.VerifyUser;

public class BaseActivity extends AppCompatActivity implements FragmentDrawer.FragmentDrawerListener{

    private FragmentDrawer drawerFragment;
    private OrderHelper orderHelper;
    private AddressHelper addressHelper;
    /**
     * Request codes passed to startActivityForResult for each drawer entry.
     */
    private static final int ADDRESS_CALL = 201;
    private static final int ORDER_CALL = 202;
    private static final int CHAT_CALL = 203;
    private static final int SHARE_CALL = 204;
    private static final int FAQ_CALL = 205;
    private static final int ABOUT_CALL = 206;
    private static final int CART_CALL = 207;
    private static final int CONTACT_CALL = 207;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        initialize();

    }

    @Override
    protected void onResume() {
        super.onResume();
        initialize();
    }

    /**
     * The layout must contain fragment_navigation_drawer and drawer_layout. The drawer fragment is
     * found by id, so calling this before setContentView leaves drawerFragment null and setUp
     * throws.
     */
    protected void onCreateDrawer(Toolbar mToolbar) {
        drawerFragment = (FragmentDrawer)
                getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), mToolbar);
        drawerFragment.setDrawerListener(this);
    }

    @Override
    public void onDrawerItemSelected(View view, int position) {
        drawerFragment.resetAdapter();
        displayItem(position);

    }

    private void displayItem(int position) {
        Resources resources = getResources();
        // Labels are matched by text against string resources, so each array entry must equal one
        // of those strings exactly to act. An unmatched label does nothing, and a position past
        // the array's end throws ArrayIndexOutOfBoundsException.
        String[] navigationDrawerLabels = resources.getStringArray(
            R.array.nav_drawer_labels);
        String currentLabel = navigationDrawerLabels[position];
	        if (currentLabel.equals(resources
	                .getString(R.string.nav_item_my_orders))) {
	            Intent ordersIntent = new Intent(this,ReorderActivity.class);
                startActivityForResult(ordersIntent,ORDER_CALL);
	        } else if (currentLabel.equals(resources
	                .getString(R.string.nav_item_my_addressess))){
            Intent addressIntent = new Intent(this,AddressActivity.class);
            // Tells AddressActivity it was opened as the address book; PARAM1 is not set, so
            // AddressActivity's scaleDownfilename stays null.
            addressIntent.putExtra("in.fenlarex.app.activity.MODE",AddressActivity.ADDRESSBOOK);
            startActivityForResult(addressIntent, ADDRESS_CALL);
           }
	        else if(currentLabel.equals(resources
	                .getString(R.string.nav_item_my_cart))) {

                Intent cartIntent = new Intent(this, CheckoutActivity.class);
                // The extra navdrawer=true marks this launch as coming from the drawer.
                cartIntent.putExtra("navdrawer", true);
                startActivityForResult(cartIntent, CART_CALL);
	           }
		    else if (currentLabel.equals(resources
                    .getString(R.string.nav_item_service_details))){
                Intent FAQIntent = new Intent(this,FAQActivity.class);
                startActivityForResult(FAQIntent,FAQ_CALL);
            }
	        else if (currentLabel.equals(resources
					.getString(R.string.nav_item_contactus))) {
                Intent contactIntent = new Intent(this,ContactUsActivity.class);
                startActivityForResult(contactIntent,CONTACT_CALL);
	        }
	        else if (currentLabel.equals(resources
	                .getString(R.string.nav_item_share))) {

                Intent sendIntent = new Intent();
                // No target class is set, so the system picks the receiving app among those
                // handling text/plain ACTION_SEND. If none exists, startActivityForResult throws
                // ActivityNotFoundException.
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Try out quickbasket's app");
                String shareBody =  "Hey, have you tried quickbasket's new mobile app yet? I think you'd love it. \n\n" +
                        "https://play.google.com/store/apps/details?id="+ getPackageName();
                sendIntent.putExtra(Intent.EXTRA_TEXT,shareBody);
                sendIntent.setType("text/plain");
                startActivityForResult(sendIntent, SHARE_CALL);
            } else if (currentLabel.equals(resources
                    .getString(R.string.nav_item_aboutus))) {

                Intent aboutUsIntent = new Intent(this, AboutUsActivity.class);
                startActivityForResult(aboutUsIntent,ABOUT_CALL);
                }

	        else if (currentLabel.equals(resources
					.getString(R.string.nav_item_change_number))) {
                // Asks for confirmation before logging out, and the message names the current user
                // from VerifyUser. The negative button only closes the dialog.
                new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
                        .title("Logout ")
                        .content("Are you sure you want to logout "+new VerifyUser(BaseActivity.this).getCustomerUserName()+" ?\n\nNote: All data associated with this number will be removed from the app.")
                        .positiveText("Yes")
                        .negativeText("No")
                        .callback(new  com.afollestad.materialdialogs.MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {

                                // Each preference file is cleared with commit, which writes
                                // synchronously, so the data is gone before the restart below.
                                getSharedPreferences("customer", MODE_PRIVATE).edit().clear().commit();
                                getSharedPreferences("AUTO_CHAT_MESSAGE", MODE_PRIVATE).edit().clear().commit();
                                getSharedPreferences("Location", MODE_PRIVATE).edit().clear().commit();
                                getSharedPreferences("NOTIFICATION", MODE_PRIVATE).edit().clear().commit();


                                getSharedPreferences("Verification_Pref", MODE_PRIVATE).edit().clear().commit();
                                getSharedPreferences("cart", MODE_PRIVATE).edit().clear().commit();
                                getSharedPreferences("cart_options", MODE_PRIVATE).edit().clear().commit();
                                getSharedPreferences("cart_options_keys", MODE_PRIVATE).edit().clear().commit();
                                getSharedPreferences("fenlarex_products_list", MODE_PRIVATE).edit().clear().commit();
                                getSharedPreferences("Config_File", MODE_PRIVATE).edit().clear().commit();
                                getSharedPreferences("PreferencesFile", MODE_PRIVATE).edit().clear().commit();
                                getSharedPreferences("Config_File", MODE_PRIVATE).edit().clear().commit();
                                PreferenceManager.getDefaultSharedPreferences(BaseActivity.this).edit().clear().commit();

                                new DBHelper(BaseActivity.this);
                                // Removes every stored order and contact through the helpers
                                // fetched in initialize.
                                orderHelper.deleteAllOrder();
                                addressHelper.deleteAllContact();
                                Intent intent = new Intent(BaseActivity.this, SplashScreen.class);
                                // NEW_TASK with CLEAR_TASK drops every activity in the task, so
                                // SplashScreen starts alone and back cannot return to the
                                // logged-out screens; finish then ends this one too.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();

                            }

                            @Override
                            public void onNegative(com.afollestad.materialdialogs.MaterialDialog dialog) {

                            }
                        })
                        .show();
	        }
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent){
        super.onActivityResult(requestCode, resultCode, resultIntent);


    }
	@Override
    protected void onStart() {
        super.onStart();
	}

	/**
	 * replace removes whatever fragment container_body holds and puts a new HomeFragment tagged
	 * HOME in its place.
	 */
	protected void addHomeFragmentOnStart() {
 		final String TAG = "HOME";
		Fragment fragment = new HomeFragment();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.container_body, fragment,TAG);

		fragmentTransaction.commit();

	}
    /**
     * Called from onCreate and onResume so that orderHelper and addressHelper are set before any
     * drawer tap, including the logout that uses them.
     */
    private void initialize() {

        addressHelper = AddressHelper.getInstance(getApplicationContext());
        orderHelper = OrderHelper.getInstance(getApplicationContext());


    }
}
