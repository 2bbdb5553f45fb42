/*
 * Shows the saved addresses and a form for adding one by swapping two fragments in the filler
 * container. With no saved contacts the form is shown straight away and the add button is hidden.
 * Otherwise the list is shown, and the add button replaces it with the form. Back from the form
 * returns to the list when contacts exist and leaves the screen when none do; any other back
 * leaves it. Entry and exit slide, and each resume refreshes the helpers and runs the date-change
 * check.
 */
package in.fenlarex.app.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.fenlarex.app.R;
import in.fenlarex.app.constants.MixPanelConstants;
import in.fenlarex.app.fragments.AddressFragment;
import in.fenlarex.app.fragments.EditFragment;
import in.fenlarex.app.helper.AddressHelper;
import in.fenlarex.app.helper.DBHelper;
import in.fenlarex.app.helper.DateChangeHelper;
import in.fenlarex.app.helper.MixPanelAnalytics;
import in.fenlarex.app.helper.ProductHelper;

import org.json.JSONObject;

public class AddressActivity extends AppCompatActivity {
    /**
     * Fragment tags; onBackPressed finds the form by EDIT_TAG to tell which fragment is showing.
     */
    public static final String ADDRESSLIST_TAG = "ADDRESSLISTTAG";
    public static final String EDIT_TAG = "EDITTAG";
    /**
     * Passed as the MODE extra by the navigation drawer's address entry.
     */
    public static final String ADDRESSBOOK = "in.fenlarex.app.activity.ADDRESSBOOK";
    /**
     * Static, so these and the static fields below are shared by every instance and keep the last
     * value written.
     */
    public static String mode, scaleDownfilename;
    public static AddressFragment addressFragment;
    private ProductHelper productHelper;
    private AddressHelper addressHelper;
    public static RelativeLayout addAddressView;
    private DBHelper mydb;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MixPanelAnalytics.trackEvent(getApplicationContext(), MixPanelConstants.MixPanelEvent.in_address_screen, new JSONObject());
        // Must run before numberOfContactRows below, because it sets addressHelper.
        initialize();
        overridePendingTransition(R.anim.slide_from_right,
                R.anim.slide_to_left);
        setContentView(R.layout.activity_address);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.final_checkout_actionbar);
        TextView title = (TextView)findViewById(R.id.title);
        title.setText("Address");
        ImageView iv  = (ImageView) findViewById(R.id.backButton);
        iv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               onBackPressed();
            }
        });
        Intent intent = getIntent();
        // Both extras are null when the starting intent omits them; the drawer sets only MODE.
        scaleDownfilename = intent.getStringExtra("in.fenlarex.app.activity.PARAM1");
        mode = intent.getStringExtra("in.fenlarex.app.activity.MODE");
        mydb = new DBHelper(this);

        addAddressView = (RelativeLayout)findViewById(R.id.addAddressView);
        // Zero rows means there is nothing to list, so the form opens directly and the add button
        // is hidden; addressFragment is then not created here.
        if (addressHelper.numberOfContactRows() == 0){
            EditFragment edit = new EditFragment();
            getFragmentManager().beginTransaction().add(R.id.filler, edit, EDIT_TAG).commit();
            addAddressView.setVisibility(View.GONE);
        }
        else{
            addressFragment = new AddressFragment();
            getFragmentManager().beginTransaction().add(R.id.filler, addressFragment,ADDRESSLIST_TAG).commit();
        }


        addAddressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               EditFragment edit = new EditFragment();
               FragmentTransaction transaction = getFragmentManager().beginTransaction();
               // The list is removed and the form added in one transaction, so they swap together.
               transaction.remove(addressFragment);
               transaction.add(R.id.filler, edit, EDIT_TAG).commit();
               addAddressView.setVisibility(View.GONE);
            }
        });
	}


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getFragmentManager().findFragmentByTag(EDIT_TAG);
        if (fragment != null) {
            getFragmentManager().beginTransaction().remove(fragment).commit();
            // The contact count is read now rather than reused from onCreate, so it reflects rows
            // saved while the form was shown.
            if(addressHelper.numberOfContactRows()==0) {
                super.onBackPressed();
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            }
            else{
                addressFragment = new AddressFragment();
                getFragmentManager().beginTransaction().add(R.id.filler, addressFragment, ADDRESSLIST_TAG).commit();
                addAddressView.setVisibility(View.VISIBLE);
            }
        }
        else {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Fetches the helper singletons again with the application context on each resume.
        initialize();
        DateChangeHelper.checkDateChange(AddressActivity.this);
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    private void initialize() {

        productHelper = ProductHelper.getInstance(getApplicationContext());
        addressHelper = AddressHelper.getInstance(getApplicationContext());
    }

}
