/*
 * Runs a one-shot chain of network steps, each started by the broadcast of the previous one: admin
 * login, customer lookup, upload of locally stored addresses, product ID mapping, and finally
 * conversion of older order rows. Before each MagentoMigrationApiHandler call, the service
 * registers the receiver for that call's action. authToken, the mobile number and the VerifyUser
 * instance are shared between receivers through fields. The caller's ResultReceiver gets code 1
 * when login or customer lookup fails, 2 when the address step fails, and 3 after the product
 * step. Codes 2 and 3 also mark migration done in VerifyUser, and every end path stops the
 * service.
 */
package in.fenlarex.app.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;

import in.fenlarex.app.helper.AddressHelper;
import in.fenlarex.app.helper.OrderHelper;
import in.fenlarex.app.model.Address;
import in.fenlarex.app.utilities.VerifyUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MigrationService extends Service {

    /**
     * LocalBinder lets a client bound in the same process get this instance directly.
     */
    private final LocalBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public MigrationService getService() {
            // Return this instance of MigrationService so clients can call public methods
            return MigrationService.this;
        }
    }

    protected ResultReceiver mReceiver;
    private VerifyUser verifyUser;
    private String authToken;
    private String mobileToBeMigrated;
    private boolean isAddressPresentDjango = false;
    /**
     * After addAppAddresstoDjango, name holds the last local address's name. It is the fallback
     * when a returned address has no name field.
     */
    private String name ="";
    private Address djangoAddess;
    /**
     * The street is split at the first comma into at most two parts.
     */
    private String delimiter=",";

    @Override
    public void onCreate() {
        // The service is being created
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The number to migrate and the ResultReceiver are read from the extras first. The chain
        // then starts by registering for the login result and requesting the admin token.
        mobileToBeMigrated = intent.getStringExtra("MIGRATION_NUMBER");
        mReceiver = intent.getParcelableExtra("in.fenlarex.app.RECEIVER");
        verifyUser = new VerifyUser(getApplicationContext());

        if (intent != null) {

            LocalBroadcastManager.getInstance(this).registerReceiver(adminAuthCheck,
                    new IntentFilter("adminauthcheck_finished"));
            MagentoMigrationApiHandler.getAuthToken(getApplicationContext());

        }

        // With START_NOT_STICKY, the system does not restart the service if it is killed, so an
        // interrupted chain simply ends.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

        // All four receivers are unregistered here, even ones the chain never reached;
        // LocalBroadcastManager ignores a receiver that was never registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(adminAuthCheck);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(customerCheck);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(addAddressCheck);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateProductCheck);

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {

        return mBinder;
    }

    /**
     * On SUCCESS, stores the admin token in the field and in VerifyUser, registers customerCheck
     * and requests the customer details. On FAIL, reports code 1 and stops.
     */
    BroadcastReceiver adminAuthCheck = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle responseBundle = intent.getBundleExtra("RESPONSE");
            String responseCode = responseBundle.getString("CODE");

            if (responseCode.equals("SUCCESS")) {
                authToken = responseBundle.getString("AUTH_TOKEN");
                verifyUser.setAdminAuthToken(authToken);
                LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(customerCheck,
                        new IntentFilter("cutomerdetails_finished"));
                MagentoMigrationApiHandler.checkCustomerInDjango(mobileToBeMigrated, getApplicationContext(), authToken);

            } else {

                mReceiver.send(1, null);
                stopSelf();

            }

        }
    };

    /**
     * Stores the customer token and username in VerifyUser. The username is read back from there
     * when the address upload builds its URL.
     */
    BroadcastReceiver customerCheck = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle responseBundle = intent.getBundleExtra("RESPONSE");
            String responseCode = responseBundle.getString("CODE");

            if (responseCode.equals("SUCCESS")) {

                verifyUser.setCustomerAuthToken(responseBundle.getString("CUST_AUTH"));
                verifyUser.setCustomerUserName(responseBundle.getString("CUST_USERNAME"));

                addAppAddresstoDjango();

            } else {

                mReceiver.send(1, null);
                stopSelf();

            }
        }
    };

    /**
     * Converts each locally stored address into the JSON shape the address endpoint takes and
     * uploads them all. With no local addresses, it skips straight to the product step.
     */
    private void addAppAddresstoDjango() {

        List<Address> addresses = AddressHelper.getInstance(getApplicationContext()).getAllAddresses();
        JSONArray addressArray = new JSONArray();

        if(addresses.size()>0)  {

        try {

            for (int i=0;i<addresses.size();i++) {

                JSONObject appAddressJson = new JSONObject();
                JSONObject appAddressLocality = new JSONObject();

                appAddressJson.put("address_line1", addresses.get(i).getHouse());
                appAddressJson.put("address_line2", "");
                appAddressJson.put("landmark", "");
                appAddressJson.put("country", "");
                appAddressJson.put("state", "Maharashtra");
                appAddressJson.put("pincode", "");
                appAddressJson.put("telephone", addresses.get(i).getPhone());
                appAddressJson.put("fax", "");
                appAddressJson.put("comment", "");
                appAddressJson.put("source", "android");

                name = addresses.get(i).getName();

                // Example: the street "Block A, North Park" splits into "Block A" and " North
                // Park". substring(1) drops the first character, the space, giving the locality
                // North Park. A street with no comma is used whole.
                String[] streetParts = addresses.get(i).getStreet().split(delimiter, 2);

                if (streetParts.length == 2) {
                    appAddressLocality.put("locality", streetParts[1].substring(1));

                } else if (streetParts.length == 1) {
                    appAddressLocality.put("locality", streetParts[0]);
                }

                appAddressLocality.put("city", addresses.get(i).getCity());

                appAddressJson.put("locality", appAddressLocality);
                appAddressJson.put("fax", "");
                appAddressJson.put("name",addresses.get(i).getName());
                // put(i, ...) fills the array by index, in the same order as the stored addresses.
                addressArray.put(i, appAddressJson);

            }

            // The receiver is registered before the request is queued, so the add_address_finished
            // broadcast cannot be missed.
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(addAddressCheck,
                    new IntentFilter("add_address_finished"));

            MagentoMigrationApiHandler.addAddressInDjango(getApplicationContext(), authToken, verifyUser.getCustomerUserName(), addressArray);

        } catch (JSONException e) {

            // A JSON build failure skips both the upload and the product step, yet still marks
            // migration done and reports code 2.
            verifyUser.setMigrationStatus(true);
            mReceiver.send(2, null);
            stopSelf();

        }


        } else {

            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(updateProductCheck,
                    new IntentFilter("product_update_finished"));

            MagentoMigrationApiHandler.updateProduct(getApplicationContext(), authToken);

        }

    }

    /**
     * Local addresses are deleted before the response code is checked, so they are removed on
     * failure too. On success, each returned address is inserted with its server id, and then the
     * product step starts.
     */
    BroadcastReceiver addAddressCheck = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            ArrayList<Address> djangoAddressList = new ArrayList<>();

            Bundle responseBundle = intent.getBundleExtra("RESPONSE");
            String responseCode = responseBundle.getString("CODE");
            AddressHelper.getInstance(getApplicationContext()).deleteAllContact();

            if (responseCode.equals("SUCCESS")) {

                try {

                    JSONArray addressArray = new JSONArray(responseBundle.getString("ADDRESS_LIST"));

                    for (int i = 0; i < addressArray.length(); i++) {

                        Address tempAddress = new Address();
                        tempAddress.setId(addressArray.getJSONObject(i).getInt("id"));
                        tempAddress.setCity(addressArray.getJSONObject(i).getJSONObject("locality_city").getString("city"));
                        tempAddress.setStreet(addressArray.getJSONObject(i).getJSONObject("locality_city").getString("locality"));
                        tempAddress.setPhone(addressArray.getJSONObject(i).getString("telephone"));
                        // The two address lines are joined with no separator, so Flat 4 and Wing B
                        // become Flat 4Wing B.
                        tempAddress.setHouse(addressArray.getJSONObject(i).getString("address_line1") + addressArray.getJSONObject(i).getString("address_line2"));
                        // optString falls back to the name field, which holds the last local
                        // address's name from the upload loop.
                        tempAddress.setName(addressArray.getJSONObject(i).optString("name", name));

                        AddressHelper.getInstance(getApplicationContext()).insertContactWithID(tempAddress.getName(),
                                tempAddress.getHouse(), tempAddress.getStreet(), tempAddress.getLandmark(), tempAddress.getCity(),
                                tempAddress.getPhone(), tempAddress.getId());

                    }

                    LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(updateProductCheck,
                            new IntentFilter("product_update_finished"));

                    MagentoMigrationApiHandler.updateProduct(getApplicationContext(), authToken);

                } catch (JSONException e) {

                    verifyUser.setMigrationStatus(true);
                    mReceiver.send(2, null);
                    stopSelf();

                }

            } else {

                verifyUser.setMigrationStatus(true);
                mReceiver.send(2, null);
                stopSelf();
            }
        }
    };

    /**
     * On SUCCESS, each old order id is copied into a new order header with its amount as payable,
     * its stored date, discount and shipping of 0.00, and a null fifth argument. On FAIL, all
     * orders are deleted. Both paths mark migration done and report code 3.
     */
    BroadcastReceiver updateProductCheck = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle responseBundle = intent.getBundleExtra("RESPONSE");
            String responseCode = responseBundle.getString("CODE");
            if (responseCode.equals("SUCCESS")) {

                ArrayList orderNumberList = OrderHelper.getInstance(getApplicationContext()).getOrdersOLDHelper();
                for (int i=0; i<orderNumberList.size();i++) {
                    String orderId = (String) orderNumberList.get(i), payable = "", dateString = "",discount="0.00",shipping="0.00";
                    double amount;
                    amount = OrderHelper.getInstance(getApplicationContext()).getOrderAmountOLDHelper(orderId);
                    // String.valueOf on a double gives text such as 250.0, not two decimals like
                    // the discount and shipping strings.
                    payable = String.valueOf(amount);
                    dateString = OrderHelper.getInstance(getApplicationContext()).getOrderDateOLDHelper(orderId);
                    OrderHelper.getInstance(getApplicationContext()).insertOrderHeader(orderId, dateString, discount, payable, null, shipping);
                }
            } else {
                OrderHelper.getInstance(getApplicationContext()).deleteAllOrder();
            }

            verifyUser.setMigrationStatus(true);
            mReceiver.send(3, null);
            stopSelf();

        }
    };


}
