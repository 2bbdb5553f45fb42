package in.fenlarex.app.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;

import in.fenlarex.app.R;
import in.fenlarex.app.helper.LocationHelper;
import in.fenlarex.app.helper.MixPanelAnalytics;
import in.fenlarex.app.model.Locality;
import in.fenlarex.app.utilities.VolleyCallBackInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Locality picker. Lists the serviced localities as "location, city" from LocationHelper; the
 * picked one becomes the stored locality (which reloads the products) and the screen finishes
 * with RESULT_OK. Back leaves the stored locality as it was.
 */
public class LocationActivity extends AppCompatActivity {

    private LocationHelper locationHelper;
    private ListView localityList;
    private TextView localityStatus;
    private ArrayAdapter<String> localityAdapter;
    private List<Locality> localities = new ArrayList<Locality>();
    private List<String> localityNames = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        getSupportActionBar().setTitle(R.string.location_title);

        locationHelper = LocationHelper.getInstance(getApplicationContext());

        localityList = (ListView) findViewById(R.id.localityList);
        localityStatus = (TextView) findViewById(R.id.localityStatus);
        localityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, localityNames);
        localityList.setAdapter(localityAdapter);

        localityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Locality locality = localities.get(position);
                // The locality name is subLocality1, the value the product, cart and address
                // calls send as "locality" and isLocationServicable compares with getLocation().
                locationHelper.setLocality(locality.getCity(), "", locality.getLocation(), "");
                MixPanelAnalytics.setLocation(getApplicationContext(), locality.getLocation(), locality.getCity());
                setResult(RESULT_OK);
                finish();
            }
        });

        locationHelper.getSetLocalities(new VolleyCallBackInterface() {
            @Override
            public void successCallback(Object result) {
                showLocalities((List<Locality>) result);
            }

            @Override
            public void failureCallback(VolleyError error) {
                localityStatus.setText("Unable to load localities. Please check internet connection");
                localityStatus.setVisibility(View.VISIBLE);
            }

            @Override
            public void otherCallback() {

            }
        });
    }

    /**
     * Replaces the rows with the given list; an empty list says so in the status line.
     */
    private void showLocalities(List<Locality> result) {
        localities = new ArrayList<Locality>(result);
        localityNames.clear();
        for (Locality locality : localities) {
            localityNames.add(locality.getLocation() + ", " + locality.getCity());
        }
        localityAdapter.notifyDataSetChanged();
        if (localities.isEmpty()) {
            localityStatus.setText("No serviced localities found");
            localityStatus.setVisibility(View.VISIBLE);
        } else {
            localityStatus.setVisibility(View.GONE);
        }
    }
}
