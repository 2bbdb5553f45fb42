/*
 * Shows the user's saved addresses as a list. The row at selectedPosition is inflated from an
 * expanded layout with delete, deliver and edit buttons, and every other row uses a compact
 * layout. Tapping a row's radio button moves selectedPosition and rebinds all rows, so the
 * expanded layout follows the choice. The button handlers store the chosen address, the adapter
 * and the location helper in fields, and the private helper methods read those fields afterwards,
 * so each helper depends on its handler having run first. Deliver behaves according to
 * AddressActivity.mode: it opens payment, asks to change the shopping locality (which empties the
 * cart), or runs the upload flow. Several steps cast the context to AddressActivity or Activity,
 * so the adapter must be built with that activity as its context.
 */
package in.fenlarex.app.adapter;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;

import in.fenlarex.app.activity.AddressActivity;
import in.fenlarex.app.activity.FireBaseChatActivity;
import in.fenlarex.app.activity.PaymentActivity;
import in.fenlarex.app.activity.S3UploadActivity;
import in.fenlarex.app.activity.VerificationConfirmationActivity;
import in.fenlarex.app.constants.MixPanelConstants;
import in.fenlarex.app.fragments.EditFragment;
import in.fenlarex.app.helper.AddressHelper;
import in.fenlarex.app.helper.CartHelper;
import in.fenlarex.app.helper.DBHelper;
import in.fenlarex.app.helper.DialogueHelper;
import in.fenlarex.app.helper.LocationHelper;
import in.fenlarex.app.helper.MixPanelAnalytics;
import in.fenlarex.app.model.Address;
import in.fenlarex.app.services.AddressApiHandler;
import in.fenlarex.app.utilities.DialogueCallBackInterface;
import in.fenlarex.app.utilities.VerifyUser;
import in.fenlarex.app.utilities.VolleyCallBackInterface;
import in.instafresh.app.R;

import java.util.List;

import org.json.JSONObject;

public class AddressListAdapter extends ArrayAdapter<Address> {
    private final Context context;
    private List<Address> addressList;
    /**
     * Index of the row that is expanded and checked. It starts at 0, so the first row is expanded
     * until the user picks another.
     */
    public int selectedPosition = 0;
    /**
     * Set from the selected row by the deliver, edit and delete handlers, then read later by
     * placeUploadOrder, the dialog methods and the delete callbacks.
     */
    private Address address;
    private View addressView;
    /**
     * Self reference assigned inside the click handlers, because deleteAddress reads the selection
     * through it.
     */
    private AddressListAdapter adapter;
    /**
     * Fresh list reloaded from AddressHelper after a successful delete.
     */
    private List<Address> addresses;
    /**
     * Id of the address being deleted, captured before the network call starts.
     */
    private Integer ID;
    private DBHelper mydb;
    private FragmentManager fm;
    private String fileName;
    private Bundle addressBundle;
    /**
     * Assigned only in the deliver handler, so showChangeLocationDialogue and cartEmptyDialogue
     * can only run after a deliver click.
     */
    private LocationHelper locationHelper;
    private VerifyUser verifyUser;

    /**
     * Keeps its own reference to values, and getCount and getItem read that list rather than the
     * base adapter's storage, so setAddressList changes what is shown. fm is kept for the edit
     * fragment transaction.
     */
    public AddressListAdapter(FragmentManager fm, Context context, List<Address> values) {
        super(context, R.layout.activity_addressview, values);
        this.context = context;
        this.addressList = values;
        this.fm = fm;
        verifyUser = new VerifyUser(this.context);
    }

    private void initialize() {


    }

    @Override
    public int getCount() {
        // A null list gives zero rows instead of an exception.
        return this.addressList != null ? this.addressList.size() : 0;
    }

    @Override
    public Address getItem(int position) {
        return this.addressList != null ? this.addressList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row id is the address's hashCode, so two equal addresses get the same id. A null
        // list gives 0.
        return this.addressList != null ? this.addressList.get(position).hashCode() : 0;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        // The recycled view is not reused: a new layout is inflated on every call, because the
        // selected row and the other rows use different layouts.
        addressView = v;

        // Only the selected row gets the action buttons. For example, with selectedPosition 2 the
        // third row is expanded and the others are compact.
        if (position == selectedPosition) {

            addressView = LayoutInflater.from(getContext()).inflate(R.layout.activity_addressview_expanded, parent, false);
            TextView delete = (TextView) addressView.findViewById(R.id.deleteButton);
            delete.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    mydb = new DBHelper(context);
                    // deleteAddress reads adapter.selectedPosition, so adapter must be set before
                    // the confirmation dialog can call it.
                    adapter = AddressListAdapter.this;

                    new AlertDialogWrapper.Builder(context)
                            .setTitle("Delete Address")
                            .setMessage("Are you sure you want to delete this address?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // The selection is read when the user confirms, not when the
                                    // dialog opened.
                                    deleteAddress();
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                }

            });
            TextView deliver = (TextView) addressView.findViewById(R.id.deliverButton);
            // In address-book mode nothing is being ordered, so the deliver button is hidden and
            // only delete and edit remain.
            if(AddressActivity.mode.matches("in.fenlarex.app.activity.ADDRESSBOOK")){
                deliver.setVisibility(View.GONE);

            }

            deliver.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    adapter = AddressListAdapter.this;
                    addressBundle = new Bundle();
                    // The handlers read selectedPosition rather than the captured position.
                    // Because only the selected row has buttons, both point to the same address.
                    address = adapter.getItem(adapter.selectedPosition);
                    locationHelper = LocationHelper.getInstance(context.getApplicationContext());

                    if (AddressActivity.mode.matches("in.fenlarex.app.activity.BROWSE")) {
                        // The delivery street must equal the locality the user shopped from. If it
                        // does, the billing address is recorded and payment starts with the
                        // address and BROWSE mode. Otherwise the locality-change dialog is shown.
                        if (address.getStreet().equals(locationHelper.getSubLocality1())) {
                            AddressHelper.getInstance(context.getApplicationContext()).setSelectedBillingAddress(address.getId());
                            Intent payment = new Intent(context, PaymentActivity.class);

                            addressBundle.putSerializable("address", address);
                            payment.putExtra("in.fenlarex.app.activity.PARAM1", addressBundle);
                            payment.putExtra("in.fenlarex.app.activity.MODE", "in.fenlarex.app.activity.BROWSE");

                            context.startActivity(payment);

                        } else {
                            showChangeLocationDialogue();
                        }

                    } else if (AddressActivity.mode.matches("in.fenlarex.app.activity.UPLOAD")) {

                        // Upload mode goes through the service-time dialog before the upload
                        // screen opens.
                        placeUploadOrder();
                    }
                }

            });

            TextView edit = (TextView) addressView.findViewById(R.id.editButton);
            edit.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    adapter = AddressListAdapter.this;

                    EditFragment edit = new EditFragment();
                    addressBundle = new Bundle();
                    address = adapter.getItem(adapter.selectedPosition);

                    addressBundle.putSerializable("address", address);
                    edit.setArguments(addressBundle);

                    // Swaps the address list fragment for the edit form in the filler container
                    // under the tag "EDITTAG", then hides the add-address view while the form is
                    // shown.
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.remove(AddressActivity.addressFragment);
                    transaction.add(R.id.filler, edit, "EDITTAG").commit();
                    AddressActivity.addAddressView.setVisibility(View.GONE);

                }

            });

        } else {
            addressView = LayoutInflater.from(getContext()).inflate(R.layout.activity_addressview, parent, false);
        }
        // Get the data item for this position
        Address address = getItem(position);

        TextView nameText = (TextView) addressView.findViewById(R.id.name);
        nameText.setText(address.getName());

        TextView houseText = (TextView) addressView.findViewById(R.id.house);
        houseText.setText(address.getHouse());

        TextView cityText = (TextView) addressView.findViewById(R.id.city);
        // Street and city are joined into one line, for example "Street, City".
        cityText.setText(address.getStreet() + ", " + address.getCity());

        TextView phoneText = (TextView) addressView.findViewById(R.id.phone);
        // The stored number is shown after a fixed prefix.
        phoneText.setText("+91 " + address.getPhone());

        RadioButton selectButton = (RadioButton) addressView.findViewById(R.id.rb1);
        selectButton.setChecked(position == selectedPosition);
        // The tag carries the row index to the shared listener. A click sets selectedPosition from
        // it and notifyDataSetChanged rebuilds every row, so the expanded layout moves to the
        // clicked row.
        selectButton.setTag(position);

        selectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedPosition = (Integer) v.getTag();
                notifyDataSetChanged();
            }
        });


        // Return the completed view to render on screen
        return addressView;
    }

    /**
     * Runs after the deliver handler has set the address field. The positive and neutral answers
     * of the service-time dialog both record the billing address and start the upload screen; the
     * negative answer does nothing.
     */
    private void placeUploadOrder() {

        DialogueCallBackInterface dialogueCallBackInterface = new DialogueCallBackInterface() {
            @Override
            public void positiveCallback() {
                AddressHelper.getInstance(context.getApplicationContext()).setSelectedBillingAddress(address.getId());
                Intent i = new Intent(context, S3UploadActivity.class);

                // The address fields are joined with " | ", for example "Name | House | Street |
                // City | Phone", and sent as PARAM2 together with the image name held by
                // AddressActivity.
                fileName = address.getName() + " | " + address.getHouse() + " | " + address.getStreet() + " | " + address.getCity() + " | " + address.getPhone();
                i.putExtra("in.fenlarex.app.activity.PARAM1", AddressActivity.scaleDownfilename);
                i.putExtra("in.fenlarex.app.activity.PARAM2", fileName);
                i.putExtra("in.fenlarex.app.activity.MODE", "in.fenlarex.app.activity.UPLOAD");

                // The upload intent is passed through verifyFirst with the address phone, and the
                // intent it returns is the one started.
                context.startActivity(VerificationConfirmationActivity.verifyFirst(context, i, address.getPhone()));
            }

            @Override
            public void neutralCallback() {
                AddressHelper.getInstance(context.getApplicationContext()).setSelectedBillingAddress(address.getId());
                Intent i = new Intent(context, S3UploadActivity.class);

                fileName = address.getName() + " | " + address.getHouse() + " | " + address.getStreet() + " | " + address.getCity() + " | " + address.getPhone();
                i.putExtra("in.fenlarex.app.activity.PARAM1", AddressActivity.scaleDownfilename);
                i.putExtra("in.fenlarex.app.activity.PARAM2", fileName);
                i.putExtra("in.fenlarex.app.activity.MODE", "in.fenlarex.app.activity.UPLOAD");

                context.startActivity(VerificationConfirmationActivity.verifyFirst(context, i, address.getPhone()));

            }

            @Override
            public void negativeCallback() {
            }
        };
        // Casts the context to Activity, so the adapter must have been created with an activity
        // context.
        DialogueHelper.serviceTimeDialogue((Activity) context, dialogueCallBackInterface);

    }

    /**
     * This logs the locality mismatch, then offers to switch the shopping locality to the address
     * street. The negative button opens the new-address form.
     */
    private void showChangeLocationDialogue() {
        // Analytics errors are swallowed so the dialog below is still shown.
        try{
            JSONObject mixpanelEventParams=new JSONObject();
            mixpanelEventParams.put("detail","Address locality("+address.getStreet()+") is different from locality("+locationHelper.getSubLocality1()+") you have shopped from");
            MixPanelAnalytics.trackEvent(context.getApplicationContext(), MixPanelConstants.MixPanelEvent.locality_mismatch_on_address_select,mixpanelEventParams);

        }catch (Exception e){

        }
        new MaterialDialog.Builder(context)
                .title("Location Change Detected")
                .content("Address locality(" + address.getStreet() + ") is different from locality(" + locationHelper.getSubLocality1() + ") you have shopped from")
                .positiveText("Change Shopping Locality to " + address.getStreet())
                .negativeText("Add Delivery Address from " + locationHelper.getSubLocality1())
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Changing locality goes through a second warning, because it empties the
                        // cart.
                        cartEmptyDialogue();
                    }
                    @Override
                    public void onNeutral(MaterialDialog dialog) {

                    }
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        // Simulates a tap on the add-address view so the user can enter an address
                        // inside the current locality.
                        AddressActivity.addAddressView.performClick();
                    }
                }).show();

    }

    /**
     * Shown only after the user accepts a locality change. Continue clears the cart, switches the
     * locality and restarts at the chat screen; Cancel leaves everything unchanged.
     */
    private void cartEmptyDialogue() {
        try{
            JSONObject mixpanelEventParams=new JSONObject();
            mixpanelEventParams.put("detail","");
            MixPanelAnalytics.trackEvent(context.getApplicationContext(), MixPanelConstants.MixPanelEvent.empty_cart_address_activity,mixpanelEventParams);

        }catch (Exception e){

        }
        new MaterialDialog.Builder(context)
                .title("Warning")
                .content("Changing locality now will empty your cart")
                .positiveText("Continue")
                .negativeText("Cancel")
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {


                        CartHelper cartHelper = CartHelper.getInstance(context.getApplicationContext());
                        // The cart is emptied before the locality switch. The locality is then set
                        // from the address's city and street, with the other two parts left empty.
                        cartHelper.clear();
                        locationHelper.setLocality(address.getCity(), "", address.getStreet(), "");
                        Intent i = new Intent(context, FireBaseChatActivity.class);
                        // NEW_TASK with CLEAR_TOP starts the chat screen with the ADD_PRODUCT
                        // flag, and the address activity is then finished; the cast requires that
                        // activity as the context.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("ADD_PRODUCT", true);
                        context.startActivity(i);
                        ((AddressActivity) context).finish();
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {

                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {

                    }
                }).show();


    }


    private void deleteAddress() {

        // Reads the selection through adapter, which the delete handler set, and stores the id for
        // the API call.
        address = adapter.getItem(adapter.selectedPosition);
        ID = address.getId();

        // The progress dialog cannot be cancelled, so it stays up until one of the three callbacks
        // dismisses it.
        final MaterialDialog progressD = new MaterialDialog.Builder(context)
                .title("Deleting Address")
                .content("Please wait...")
                .progress(true, 0)
                .cancelable(false)
                .show();

        VolleyCallBackInterface addressVollyCallback = new VolleyCallBackInterface() {
            @Override
            public void successCallback(Object response) {
                progressD.dismiss();
                // The local copy is removed only after the server confirms. The list is then
                // reloaded from AddressHelper, swapped in and redrawn.
                AddressHelper.getInstance(context.getApplicationContext()).deleteContact(address.getId());
                addresses = AddressHelper.getInstance(context.getApplicationContext()).getAllAddresses();
                adapter.setAddressList(addresses);
                adapter.notifyDataSetChanged();

            }

            @Override
            public void failureCallback(VolleyError error) {
                // The failure path and the other path show the same red snackbar with white text
                // on the activity's content view.
                Snackbar snackbar = Snackbar
                        .make(((AddressActivity) context).findViewById(android.R.id.content), "Unable to delete address . Please check internet connection", Snackbar.LENGTH_LONG);
                View view = snackbar.getView();
                view.setBackgroundColor(Color.RED);
                TextView textView = (TextView) view.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);


                snackbar.show();

                progressD.dismiss();
            }

            @Override
            public void otherCallback() {
                Snackbar snackbar = Snackbar
                        .make(((AddressActivity) context).findViewById(android.R.id.content), "Unable to delete address . Please check internet connection", Snackbar.LENGTH_LONG);
                View view = snackbar.getView();
                view.setBackgroundColor(Color.RED);
                TextView textView = (TextView) view.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);


                snackbar.show();

                progressD.dismiss();

            }
        };
        // Starts the server delete. All later work happens in the callbacks above.
        AddressApiHandler.deleteAddress(this.context, ID, addressVollyCallback);
    }

    /**
     * Only swaps the reference. The caller must call notifyDataSetChanged, as the delete success
     * callback does.
     */
    public void setAddressList(List<Address> addressList) {
        this.addressList = addressList;
    }


}
