package in.fenlarex.app.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import in.fenlarex.app.adapter.AddressListAdapter;
import in.fenlarex.app.helper.AddressHelper;
import in.fenlarex.app.model.Address;
import in.instafresh.app.R;

import java.util.List;

/**
 * The stored addresses of AddressActivity, one row each, with the selected row expanded.
 */
public class AddressFragment extends Fragment {

    public AddressFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_address, container, false);
        ListView addressListView = (ListView) rootView.findViewById(R.id.addressList);
        List<Address> addresses = AddressHelper.getInstance(getActivity().getApplicationContext()).getAllAddresses();
        // The adapter removes this fragment through the activity's fragment manager and casts its
        // context to AddressActivity.
        AddressListAdapter addressListAdapter = new AddressListAdapter(getFragmentManager(), getActivity(), addresses);
        addressListView.setAdapter(addressListAdapter);
        return rootView;
    }
}
