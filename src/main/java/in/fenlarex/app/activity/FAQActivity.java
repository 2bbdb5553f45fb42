/*
 * Shows the delivery start and end times from Config, both the display and actual values, and a
 * list of serviced localities, each given as "location, city". onCreate runs initialize first so
 * that locationHelper exists before getSetLocalities is called, and onResume fetches the singleton
 * again. Localities come back through volleyCallBackInterface, which appends them to defaultList,
 * the list behind the adapter.
 */
package in.fenlarex.app.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;

import in.fenlarex.app.R;
import in.fenlarex.app.helper.DateChangeHelper;
import in.fenlarex.app.helper.LocationHelper;
import in.fenlarex.app.model.Config;
import in.fenlarex.app.model.Locality;
import in.fenlarex.app.utilities.VolleyCallBackInterface;

import java.util.ArrayList;
import java.util.List;

public class FAQActivity extends AppCompatActivity {

    private TextView deliveryStartText;
    private TextView deliveryEndText;

    private TextView deliveryStartTextActual;
    private TextView deliveryEndTextActual;

    private ArrayAdapter<String> arrayAdapterDefault;
    private ListView serviceLocationListView;
    private LocationHelper locationHelper;

    private ListView locationListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before getSetLocalities below, which uses locationHelper.
        initialize();

        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

        // The custom action bar layout supplies the back button that is looked up next.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.faq_actionbar);

        ImageView iv = (ImageView) findViewById(R.id.backButton);

        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                onBackPressed();
            }
        });

        setContentView(R.layout.activity_faq);

        deliveryStartText = (TextView) findViewById(R.id.textView11);
        deliveryEndText = (TextView) findViewById(R.id.textView13);

        deliveryStartTextActual = (TextView) findViewById(R.id.textView21);
        deliveryEndTextActual = (TextView) findViewById(R.id.textView23);

        serviceLocationListView = (ListView) findViewById(R.id.listView2);

        deliveryStartText.setText(Config.deliveryStartDisplay(getApplicationContext()));
        deliveryEndText.setText(Config.deliveryEndDisplay(getApplicationContext()));

        deliveryStartTextActual.setText((Config.deliveryStartDisplayActual(getApplicationContext())));
        deliveryEndTextActual.setText((Config.deliveryEndDisplayActual(getApplicationContext())));

        // defaultList is declared at the end of the class and shared with the callback, which
        // appends to it.
        defaultList = new ArrayList<String>();
        arrayAdapterDefault = new ArrayAdapter<String>(this, R.layout.faq_locality_list, defaultList);

        serviceLocationListView.setAdapter(arrayAdapterDefault);

        // Results arrive through volleyCallBackInterface rather than as a return value.
        locationHelper.getSetLocalities(volleyCallBackInterface);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed here with no action.
        if (id == R.id.action_settings)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        initialize();
        DateChangeHelper.checkDateChange(this);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    private void initialize() {
        locationHelper = LocationHelper.getInstance(getApplicationContext());
    }

    VolleyCallBackInterface volleyCallBackInterface = new VolleyCallBackInterface() {
        @Override
        public void successCallback(Object result) {

            // The result is cast unchecked to a list of Locality. Each entry is shown as location,
            // comma, city; for example, location "A" and city "B" give "A, B".
            List<Locality> localities = (List<Locality>) result;

            for(Locality locality : localities)
            {
                // The list is never cleared, so each successful callback adds its entries again.
                defaultList.add(locality.getLocation() + ", " + locality.getCity());
            }

            arrayAdapterDefault.notifyDataSetChanged();
        }

        // Failure and other outcomes leave the locality list as it is, empty if no success came
        // before.
        @Override
        public void failureCallback(VolleyError error) {

        }

        @Override
        public void otherCallback() {

        }
    };


    /**
     * Package-private backing list for arrayAdapterDefault, created in onCreate.
     */
    List<String> defaultList;

}
