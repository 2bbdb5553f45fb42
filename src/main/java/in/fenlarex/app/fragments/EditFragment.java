/*
 * Shows an address form, validates it and saves the address to the server and then to local
 * storage. When an "address" argument is supplied the form is prefilled and later saves update
 * that record; otherwise it starts empty, with the login mobile and the current location. Locality
 * and city are read-only and change only through the location picker, whose result arrives in
 * onActivityResult. After a successful save, AddressActivity.mode decides the next step: go back
 * (ADDRESSBOOK), open payment or an empty-cart dialog (BROWSE), or ask about service time and then
 * start verification before upload (UPLOAD). The isUpdate and ID fields are shared by the click
 * handlers and the network callback. The two helpers are set in onAttach and onResume before
 * onCreateView reads them.
 */
package in.fenlarex.app.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;

import in.fenlarex.app.activity.AddressActivity;
import in.fenlarex.app.activity.FireBaseChatActivity;
import in.fenlarex.app.activity.LocationActivity;
import in.fenlarex.app.activity.PaymentActivity;
import in.fenlarex.app.activity.S3UploadActivity;
import in.fenlarex.app.activity.VerificationConfirmationActivity;
import in.fenlarex.app.constants.MixPanelConstants;
import in.fenlarex.app.helper.AddressHelper;
import in.fenlarex.app.helper.CartHelper;
import in.fenlarex.app.helper.DialogueHelper;
import in.fenlarex.app.helper.LocationHelper;
import in.fenlarex.app.helper.MixPanelAnalytics;
import in.fenlarex.app.model.Address;
import in.fenlarex.app.services.AddressApiHandler;
import in.fenlarex.app.utilities.DialogueCallBackInterface;
import in.fenlarex.app.utilities.VerifyUser;
import in.fenlarex.app.utilities.VolleyCallBackInterface;
import in.instafresh.app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditFragment extends Fragment {

    /**
     * The five form inputs. localityEdit and cityEdit are disabled in onCreateView, so their text
     * comes only from the arguments, the current location or the location picker.
     */
    private EditText name, house, localityEdit, cityEdit, phone;
    /**
     * The record being edited. It is replaced by the "address" argument in update mode, and it is
     * overwritten from the form just before each save. In BROWSE mode it is also serialized into
     * the payment bundle.
     */
    private Address address;
    /**
     * Holds the fragment arguments at first. Each save replaces it with an empty Bundle, so the
     * payment screen receives only the saved address.
     */
    private Bundle addressBundle;
    private AddressHelper addressHelper;
    private LocationHelper locationHelper;
    /**
     * Request code for the location picker. onActivityResult matches on this value, and both the
     * pencil and the cart-empty dialog use it.
     */
    private static final int LOCATION_REQUEST = 201;
    private VerifyUser verifyUser;
    private ImageView editPencil;
    /**
     * Server id of the address. It comes from the arguments, or from the first element of the
     * server response after a save. It is sent as "id" only while isUpdate is true.
     */
    private Integer ID;
    /**
     * Pipe-joined summary of the address that is passed to the upload screen as PARAM2.
     */
    private String fileName;
    /**
     * Once true, saves send "id", the progress dialog and failure messages say "Update", and
     * success calls updateContact instead of insertContactWithID. A first successful save in
     * BROWSE or UPLOAD mode sets it to true.
     */
    private Boolean isUpdate = false,verifiedNumber;//when this fragment is an edit addres fragment

    /**
     * Builds the form. onAttach has already run by this point in the fragment lifecycle, so
     * locationHelper and addressHelper are available here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_edit, container, false);
        address = new Address();

        name = (EditText) v.findViewById(R.id.nameEdit);
        house = (EditText) v.findViewById(R.id.houseEdit);
        localityEdit = (EditText) v.findViewById(R.id.house2);
        cityEdit = (EditText) v.findViewById(R.id.house3);
        phone = (EditText) v.findViewById(R.id.phoneEdit);
        // Disabled so the user cannot type a locality or city. They can only be changed through
        // the pencil and the location picker.
        localityEdit.setEnabled(false);
        cityEdit.setEnabled(false);
        localityEdit.setTextColor(getResources().getColor(R.color.greyTextLight));
        cityEdit.setTextColor(getResources().getColor(R.color.greyTextLight));
        editPencil = (ImageView) v.findViewById(R.id.editPencil);
        verifyUser = new VerifyUser(getActivity());

        // A missing bundle or a missing "address" entry throws here and is swallowed, leaving the
        // form in "add" mode with a fresh Address. Because isUpdate is set last, it only becomes
        // true if every field was filled without an exception.
        try{
            addressBundle = getArguments();
            address = (Address) addressBundle.getSerializable("address");
            name.setText(address.getName());
            house.setText(address.getHouse());
            localityEdit.setText(address.getStreet());
            cityEdit.setText(address.getCity());
            phone.setText(address.getPhone());
            ID = address.getId();
            isUpdate = true;
        }catch (Exception e){
            address = new Address();
        }

        // Read before the mode check. These values are used only in add mode when a location has
        // been set.
        String locality = locationHelper.getSubLocality1();
        String city = locationHelper.getCity();

        VerifyUser vu = new VerifyUser(getActivity());

        // In add mode the phone defaults to the logged-in mobile number. In update mode the saved
        // phone stays.
        if(!isUpdate){
            phone.setText(vu.getLoginMobile());
        }


        // Add mode with a known location fills locality and city from it. With no location set,
        // both fields stay empty and the mandatory checks will block the save.
        if(!isUpdate){
            if(locationHelper.isLocationSet()) {
                localityEdit.setText(locality);
                cityEdit.setText(city);
            }
        }



        // Opens the location picker for a result. In BROWSE mode it first shows the cart-empty
        // warning, because changing the location clears the cart.
        editPencil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //If running on browse mode then alert the user about the cart being emptied
                if(AddressActivity.mode.matches("in.fenlarex.app.activity.BROWSE")){
                    cartEmptyDialogue();
                } else {
                    Intent i = new Intent(getActivity(), LocationActivity.class);
                    startActivityForResult(i, LOCATION_REQUEST);
                }

            }
        });

        // The button gets one of two handlers. ADDRESSBOOK mode shows "DONE" and checks only the
        // form. Every other mode also requires the locality to match the shopping locality.
        TextView deliverButton = (TextView) v.findViewById(R.id.deliverButton);

        if(AddressActivity.mode.matches("in.fenlarex.app.activity.ADDRESSBOOK")){
            deliverButton.setText("DONE");
            deliverButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Checks run in a fixed order: name, house, locality, city, phone present,
                    // then phone length. Only the first failure shows a dialog, and nothing is
                    // sent. The second test catches whitespace-only input: "  " has length 2 but
                    // trims to 0.
                    if(name.getText().length()<1 ||name.getText().toString().trim().length()<1) {
                        new AlertDialogWrapper.Builder(getActivity())
                                .setTitle("Warning")
                                .setMessage("Name is mandatory")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    } else if (house.getText().length()<1 ||house.getText().toString().trim().length()<1){
                        new AlertDialogWrapper.Builder(getActivity())
                                .setTitle("Warning")
                                .setMessage("Address is mandatory")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    } else if (localityEdit.getText().length()<1 ||localityEdit.getText().toString().trim().length()<1){
                        new AlertDialogWrapper.Builder(getActivity())
                                .setTitle("Warning")
                                .setMessage("Locality is mandatory")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    } else if (cityEdit.getText().length()<1 ||cityEdit.getText().toString().trim().length()<1){
                        new AlertDialogWrapper.Builder(getActivity())
                                .setTitle("Warning")
                                .setMessage("City is mandatory")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    } else if (phone.getText().length()<1 ||phone.getText().toString().trim().length()<1){
                        new AlertDialogWrapper.Builder(getActivity())
                                .setTitle("Warning")
                                .setMessage("Phone number is mandatory")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    } else if (phone.getText().toString().length()!=10){
                        new AlertDialogWrapper.Builder(getActivity())
                                .setTitle("Warning")
                                .setMessage("Please enter a valid phone number")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    } else {
                        // The form values are copied into address before posting. The payload is
                        // built from address, and the local save later rereads the EditTexts.
                        address.setName(name.getText().toString());
                        address.setHouse(house.getText().toString());
                        address.setStreet(localityEdit.getText().toString());
                        address.setCity(cityEdit.getText().toString());
                        address.setPhone(phone.getText().toString());

                        addressBundle = new Bundle();
                        // Sends the save. The next step happens in the Volley callback built
                        // there, not here.
                        requestVollyAddresspush(address);

                    }

                }
            });
        } else {
            // Same chain as the ADDRESSBOOK handler, with one extra step before saving: the
            // locality must match the shopping locality.
            deliverButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    if(name.getText().length()<1 ||name.getText().toString().trim().length()<1) {
                        new AlertDialogWrapper.Builder(getActivity())
                                .setTitle("Warning")
                                .setMessage("Name is mandatory")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    } else if (house.getText().length()<1 ||house.getText().toString().trim().length()<1){
                        new AlertDialogWrapper.Builder(getActivity())
                                .setTitle("Warning")
                                .setMessage("Address is mandatory")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    } else if (localityEdit.getText().length()<1 ||localityEdit.getText().toString().trim().length()<1){
                        new AlertDialogWrapper.Builder(getActivity())
                                .setTitle("Warning")
                                .setMessage("Locality is mandatory")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    } else if (cityEdit.getText().length()<1 ||cityEdit.getText().toString().trim().length()<1){
                        new AlertDialogWrapper.Builder(getActivity())
                                .setTitle("Warning")
                                .setMessage("City is mandatory")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    } else if (phone.getText().length()<1 ||phone.getText().toString().trim().length()<1){
                        new AlertDialogWrapper.Builder(getActivity())
                                .setTitle("Warning")
                                .setMessage("Phone number is mandatory")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    } else if (phone.getText().toString().length()!=10){
                        new AlertDialogWrapper.Builder(getActivity())
                                .setTitle("Warning")
                                .setMessage("Please enter a valid phone number")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    } else if (!localityEdit.getText().toString().equals(locationHelper.getSubLocality1())){
                        // Any failure while logging analytics is swallowed, so the warning dialog
                        // still appears.
                        try{
                            JSONObject mixpanelEventParams = new JSONObject();
                            mixpanelEventParams.put("detail","Address locality("+localityEdit.getText().toString()+") is different from locality("+locationHelper.getSubLocality1()+") you have shopped from. Edit Mode");
                            MixPanelAnalytics.trackEvent(getActivity().getApplicationContext(), MixPanelConstants.MixPanelEvent.locality_mismatch_on_address_select,mixpanelEventParams);
                        } catch (Exception e){

                        }

                        new AlertDialogWrapper.Builder(getActivity())
                                .setTitle("Warning")
                                .setMessage("Shopping locality is different from delivery locality")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }else {
                        address.setName(name.getText().toString());
                        address.setHouse(house.getText().toString());
                        address.setPhone(phone.getText().toString());
                        address.setStreet(localityEdit.getText().toString());
                        address.setCity(cityEdit.getText().toString());

                        addressBundle = new Bundle();
                        requestVollyAddresspush(address);

                    }
                }
            });
        }

        return v;
    }
    /**
     * Builds the one-address payload and shows a progress dialog that cannot be cancelled. It then
     * posts through AddressApiHandler. The success, failure and other callbacks each dismiss the
     * dialog, and success does so only after the local save.
     */
    private void requestVollyAddresspush(final Address address){

        // The payload is a JSON array holding a single address object. Locality and city are
        // nested in their own object under "locality".
        JSONObject appAddressJson = new JSONObject();
        JSONObject appAddressLocality = new JSONObject();
        JSONArray addressArray = new JSONArray();
        try {
            // With "id" the object refers to the existing record ID. Without it, the id of the new
            // record is read back from the response.
            if(isUpdate){
                appAddressJson.put("id",ID);
            }
            appAddressJson.put("address_line1",address.getHouse());
            appAddressJson.put("address_line2","");
            appAddressJson.put("landmark","");
            appAddressJson.put("country","");
            // The state is fixed. The fields the form does not collect are sent as empty strings.
            appAddressJson.put("state","Maharashtra");
            appAddressJson.put("pincode","");
            appAddressJson.put("telephone",address.getPhone());
            appAddressJson.put("fax","");
            appAddressJson.put("comment","");
            appAddressLocality.put("locality",address.getStreet());
            appAddressLocality.put("city",address.getCity());
            appAddressJson.put("locality",appAddressLocality);
            appAddressJson.put("fax","");
            appAddressJson.put("name",address.getName());
            appAddressJson.put("source","android");
            addressArray.put(appAddressJson);
        } catch (JSONException e) {

        }

        // Texts depend on the mode. Failure snackbars join the two parts, for example "Add address
        // failed. Please check internet connection".
        String toastStart;
        String toastFail1;
        String toastFail2;
        if(!isUpdate){
            toastStart = "Adding Address";
            toastFail1="Add address failed. ";
            toastFail2="Please check internet connection";
        } else {
            toastStart = "Updating Address";
            toastFail1="Update address failed. ";
            toastFail2="Please check internet connection";
        }

        final MaterialDialog progressD = new MaterialDialog.Builder(getActivity())
                .title(toastStart)
                .content("Please wait...")
                .progress(true, 0)
                .cancelable(false)
                .show();

        VolleyCallBackInterface addressVollyCallback = new VolleyCallBackInterface() {
            @Override
            public void successCallback(Object response) {
                // The local copy is written from the current EditText contents and takes the
                // server id only from the response. Any exception in this block is swallowed.
                try{

                    if(isUpdate){
                        // Update mode rewrites the stored record under the same ID, passing null
                        // for the fourth field.
                        addressHelper.updateContact(ID,
                                String.valueOf(name.getText()),
                                String.valueOf(house.getText()),
                                String.valueOf(localityEdit.getText()),
                                null,
                                String.valueOf(cityEdit.getText()),
                                String.valueOf(phone.getText()));
                    } else {
                        // The response is cast to a JSONArray, and the id of its first element
                        // becomes the local record's id. For example, [{"id":57,…}] stores the
                        // record with id 57.
                        addressHelper.insertContactWithID(
                                String.valueOf(name.getText()),
                                String.valueOf(house.getText()),
                                String.valueOf(localityEdit.getText()),
                                null,
                                String.valueOf(cityEdit.getText()),
                                String.valueOf(phone.getText()),
                                ((JSONArray) response).getJSONObject(0).getInt("id")
                        );
                    }


                    progressD.dismiss();

                    // The mode chosen by AddressActivity decides where the user goes after the
                    // save.
                    if(AddressActivity.mode.matches("in.fenlarex.app.activity.ADDRESSBOOK")){

                        getActivity().onBackPressed();

                    } else if (AddressActivity.mode.matches("in.fenlarex.app.activity.BROWSE")){

                        // The cart is checked only after the server save. A non-empty cart leads
                        // to payment with this address, and an empty one shows the empty-cart
                        // dialog.
                        if(!CartHelper.getInstance(getActivity().getApplicationContext()).isCartEmpty()){
                            Intent payment = new Intent(getActivity(), PaymentActivity.class);
                            addressBundle.putSerializable("address", address);
                            payment.putExtra("in.fenlarex.app.activity.PARAM1", addressBundle);
                            payment.putExtra("in.fenlarex.app.activity.MODE", "in.fenlarex.app.activity.BROWSE");
                            // Marks the saved id as the selected billing address. isUpdate and ID
                            // are then switched so that returning to this screen and saving again
                            // updates the same record.
                            addressHelper.setSelectedBillingAddress(((JSONArray) response).getJSONObject(0).getInt("id"));
                            isUpdate = true;
                            ID = ((JSONArray) response).getJSONObject(0).getInt("id");
                            getActivity().startActivity(payment);
                        } else {
                            showChangeLocationDialogue();
                        }

                    } else if (AddressActivity.mode.matches("in.fenlarex.app.activity.UPLOAD")){

                        // From now on this screen edits the record just created, whatever the
                        // answer to the service-time dialog.
                        isUpdate = true;
                        ID = ((JSONArray) response).getJSONObject(0).getInt("id");
                        DialogueCallBackInterface dialogueCallBackInterface = new DialogueCallBackInterface() {
                            @Override
                            public void positiveCallback() {
                                // The positive and neutral buttons run identical code, so either
                                // one leads to upload.
                                try{
                                    Intent i = new Intent(getActivity(), S3UploadActivity.class);
                                    // Joins the fields with " | ", giving for example "name |
                                    // house | locality | city | 9876543210". It is passed to the
                                    // upload screen together with
                                    // AddressActivity.scaleDownfilename.
                                    fileName = address.getName()+" | "+address.getHouse()+" | "+address.getStreet()+" | "+address.getCity()+" | "+address.getPhone();
                                    i.putExtra("in.fenlarex.app.activity.PARAM1", AddressActivity.scaleDownfilename);
                                    i.putExtra("in.fenlarex.app.activity.PARAM2", fileName);
                                    i.putExtra("in.fenlarex.app.activity.MODE", "in.fenlarex.app.activity.UPLOAD");
                                    addressHelper.setSelectedBillingAddress(((JSONArray) response).getJSONObject(0).getInt("id"));
                                    isUpdate = true;
                                    ID = ((JSONArray) response).getJSONObject(0).getInt("id");
                                    // The upload intent and the address phone go to
                                    // VerificationConfirmationActivity.verifyFirst, and whatever
                                    // intent it returns is started.
                                    getActivity().startActivity(VerificationConfirmationActivity.verifyFirst(getActivity(), i, address.getPhone()));
                                } catch (Exception e){

                                }
                            }

                            // Declining the service-time dialog leaves the user on this screen
                            // with the address already saved; saving again updates it.
                            @Override
                            public void negativeCallback() {

                            }

                            @Override
                            public void neutralCallback() {
                                // Same steps as positiveCallback: build the upload intent, select
                                // the billing address, record the id and start through
                                // verification.
                                try{
                                    Intent i = new Intent(getActivity(), S3UploadActivity.class);
                                    fileName = address.getName()+" | "+address.getHouse()+" | "+address.getStreet()+" | "+address.getCity()+" | "+address.getPhone();
                                    i.putExtra("in.fenlarex.app.activity.PARAM1", AddressActivity.scaleDownfilename);
                                    i.putExtra("in.fenlarex.app.activity.PARAM2", fileName);
                                    i.putExtra("in.fenlarex.app.activity.MODE", "in.fenlarex.app.activity.UPLOAD");
                                    addressHelper.setSelectedBillingAddress(((JSONArray) response).getJSONObject(0).getInt("id"));
                                    isUpdate = true;
                                    ID = ((JSONArray) response).getJSONObject(0).getInt("id");
                                    getActivity().startActivity(VerificationConfirmationActivity.verifyFirst(getActivity(), i, address.getPhone()));
                                } catch (Exception e){

                                }
                            }
                        };

                        // The buttons of this dialog decide whether the upload path above runs.
                        DialogueHelper.serviceTimeDialogue(getActivity(),dialogueCallBackInterface);

                    }

                } catch (Exception e){

                }
            }

            @Override
            public void failureCallback(VolleyError error) {

                Snackbar snackbar;

                if (error.networkResponse != null) {

                    if (error.networkResponse.statusCode == 500) {
                        snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), toastFail1 + "Locality is out of our service area", Snackbar.LENGTH_LONG);
                    } else {
                        snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), toastFail1 + toastFail2, Snackbar.LENGTH_LONG);
                    }
                } else {
                    snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), toastFail1 + toastFail2, Snackbar.LENGTH_LONG);
                }

                // Styles the snackbar with a red background and white text. The text view is found
                // by the support library's snackbar_text id.
                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(Color.RED);
                TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                snackbar.show();
                progressD.dismiss();
            }

            @Override
            public void otherCallback() {
                Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), toastFail1 + toastFail2, Snackbar.LENGTH_LONG);
                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(Color.RED);
                TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                snackbar.show();
                progressD.dismiss();
            }



        };

        // Sends the one-element array. The response or error arrives in addressVollyCallback.
        AddressApiHandler.addAddress(getActivity(),addressArray, addressVollyCallback);


    }

    /**
     * Reached when a BROWSE save succeeds but the cart is empty. The dialog cannot be cancelled,
     * so the user must press "Add Products".
     */
    private void showChangeLocationDialogue(){
        try{
            JSONObject mixpanelEventParams = new JSONObject();
            mixpanelEventParams.put("detail","");
            MixPanelAnalytics.trackEvent(getActivity().getApplicationContext(), MixPanelConstants.MixPanelEvent.empty_cart_click_place_order,mixpanelEventParams);
        } catch (Exception e){

        }

        new MaterialDialog.Builder(getActivity())
                .title("Empty Cart")
                .content("Cart was emptied due to location change.")
                .positiveText("Add Products")
                .cancelable(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        Intent i = new Intent(getActivity(), FireBaseChatActivity.class);
                        // Clearing the activities above the target and finishing this one means
                        // the back button does not return to the address form.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        getActivity().finish();
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {

                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {

                    }
                })
                .show();
    }

    /**
     * The new location is read from the LocationHelper singleton, not from the returned intent,
     * and resultCode is not checked. If no location is set, the fields keep their old text.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == LOCATION_REQUEST) {
            LocationHelper locationHelper;
            locationHelper = (LocationHelper.getInstance(getActivity()));
            if (locationHelper.isLocationSet()) {
                localityEdit.setText(locationHelper.getSubLocality1());
                cityEdit.setText(locationHelper.getCity());
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Warns that changing the locality will empty the cart. Continue clears the cart and then
     * opens the picker. Cancel leaves both the cart and the form unchanged.
     */
    private void cartEmptyDialogue(){
        try{
            JSONObject mixpanelEventParams = new JSONObject();
            mixpanelEventParams.put("detail","");
            MixPanelAnalytics.trackEvent(getActivity().getApplicationContext(), MixPanelConstants.MixPanelEvent.empty_cart_edit_fragment,mixpanelEventParams);
        } catch (Exception e){

        }

        new MaterialDialog.Builder(getActivity())
                .title("Warning")
                .content("Changing locality now will empty your cart")
                .positiveText("Continue")
                .negativeText("Cancel")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // The cart is cleared before the picker opens. If the user backs out of
                        // the picker, the cart stays empty anyway.
                        CartHelper cartHelper = CartHelper.getInstance(getActivity().getApplicationContext());
                        cartHelper.clear();

                        //Start the location picker activity for result
                        Intent i = new Intent(getActivity(), LocationActivity.class);
                        startActivityForResult(i, LOCATION_REQUEST);
                    }
                    @Override
                    public void onNeutral(MaterialDialog dialog) {

                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {

                    }
                })
                .show();
    }

    /**
     * Fetches the helper singletons again each time the fragment returns to the foreground.
     */
    @Override
    public void onResume() {

        super.onResume();
        initialize(getActivity());

    }

    /**
     * Runs before onCreateView, so the helpers used there are already set.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        initialize(activity);

    }

    /**
     * Both helpers come from getInstance with the application context, so the fragment never
     * passes its activity to them.
     */
    private void initialize(Activity activity){

        addressHelper = AddressHelper.getInstance(activity.getApplicationContext());
        locationHelper = LocationHelper.getInstance(activity.getApplicationContext());

    }

}
