/*
 * Shows delivery start and end times read from Config and a list of served localities fetched
 * through LocationHelper. onCreateView fills the four time labels and binds an ArrayAdapter to
 * defaultList. onResume then asks LocationHelper for localities and, on success, rebuilds
 * defaultList as "location, city" strings and notifies the adapter. The helper is obtained from
 * the application context both in onAttach and again in onResume. A failed or other callback does
 * nothing, so the list keeps whatever it showed before.
 */
package in.fenlarex.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;

import in.fenlarex.app.helper.LocationHelper;
import in.fenlarex.app.model.Config;
import in.fenlarex.app.model.Locality;
import in.fenlarex.app.utilities.VolleyCallBackInterface;
import in.instafresh.app.R;

import java.util.ArrayList;
import java.util.List;

public class FAQFragment extends Fragment {

    private TextView deliveryStartText;
    private TextView deliveryStartTextActual;
    private TextView deliveryEndText;
    private TextView deliveryEndTextActual;
    private ListView locationListView;
    private ListView serviceLocationListView;
    /**
     * The adapter holds this same list object, so it must be changed in place and never
     * reassigned, or notifyDataSetChanged would not show the new entries.
     */
    List<String> defaultList;
    private ArrayAdapter<String> arrayAdapterDefault;

    private LocationHelper locationHelper;

    @Override
    public void onResume() {
        super.onResume();
        // Fetches the helper again on every resume, before the request below uses it.
        initialize(this.getActivity());
        VolleyCallBackInterface volleyCallBackInterface = new VolleyCallBackInterface() {
            @Override
            public void successCallback(Object response) {
                // The cast is unchecked: the response is taken to be a List of Locality, and any
                // other type fails with ClassCastException when an element is read in the loop.
                List<Locality> localities = (List<Locality>) response;
                // Replace the previous contents so repeated resumes don't duplicate entries
                defaultList.clear();
                for (Locality locality : localities) {
                    // A locality with location "Sector 5" and city "Pune" becomes the row "Sector
                    // 5, Pune".
                    defaultList.add(locality.getLocation() + ", " + locality.getCity());
                }
                arrayAdapterDefault.notifyDataSetChanged();
            }

            @Override
            public void failureCallback(VolleyError error) {
            }

            @Override
            public void otherCallback() {
            }
        };
        // The callback may run after this method returns; it relies on onCreateView having already
        // built defaultList and the adapter, which holds because onCreateView runs before
        // onResume.
        locationHelper.getSetLocalities(volleyCallBackInterface);
    }

    public FAQFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_faq, container, false);

        deliveryStartText = (TextView) rootView.findViewById(R.id.textView11);
        deliveryEndText = (TextView) rootView.findViewById(R.id.textView13);
        deliveryStartTextActual = (TextView) rootView.findViewById(R.id.textView21);
        deliveryEndTextActual = (TextView) rootView.findViewById(R.id.textView23);
        serviceLocationListView = (ListView) rootView.findViewById(R.id.listView2);
        deliveryStartText.setText(Config.deliveryStartDisplay(getActivity()));
        deliveryEndText.setText(Config.deliveryEndDisplay(getActivity()));
        deliveryStartTextActual.setText(Config.deliveryStartDisplayActual(getActivity()));
        deliveryEndTextActual.setText(Config.deliveryEndDisplayActual(getActivity()));
        // Starts empty, so the list shows nothing until onResume's request succeeds.
        defaultList = new ArrayList<>();
        arrayAdapterDefault = new ArrayAdapter<String>(getActivity(), R.layout.faq_locality_list, defaultList);
        serviceLocationListView.setAdapter(arrayAdapterDefault);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        initialize(activity);
    }

    private void initialize(Activity activity) {
        // The application context outlives this activity, so the helper is not handed the activity
        // itself.
        locationHelper = LocationHelper.getInstance(activity.getApplicationContext());
    }

}
