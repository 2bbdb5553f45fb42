/*
 * Keeps the user's chosen location and the list of serviceable localities in the "Location"
 * SharedPreferences file. The list is stored as JSON under list_localities and cached in memory
 * once parsed. setLocality stores city and sub-localities, and then asks ProductApiHandler for
 * products. isLocationServicable compares subLocality1 with each cached Locality's location and
 * answers VALID, INVALID or UNKNOWN. getSetLocalities serves the cached list when one is stored,
 * and otherwise leaves fetching and the callback to LocationApiHandler.
 */
package in.fenlarex.app.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import in.fenlarex.app.model.Locality;
import in.fenlarex.app.services.LocationApiHandler;
import in.fenlarex.app.services.ProductApiHandler;
import in.fenlarex.app.utilities.VolleyCallBackInterface;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class LocationHelper {

    /**
     * Holds both the localities JSON and the selected City, Locality, subLocality1 and
     * subLocality2 keys.
     */
    SharedPreferences locationPrefs;

    private static Context appContext;
    private static LocationHelper mInstance;
    /**
     * In-memory copy of the parsed list; it stays empty until syncFromPreferences or setLocalities
     * fills it.
     */
    private List<Locality> localities = new ArrayList<Locality>();

    private LocationHelper(Context context){
        appContext = context.getApplicationContext();
        locationPrefs = context.getSharedPreferences("Location", Context.MODE_PRIVATE);}

    public static synchronized LocationHelper getInstance(Context context) {

        if (mInstance == null) {
            mInstance = new LocationHelper(context);
        }
        return mInstance;
    }

    public boolean isLocalitiesEmpty() {
        // A missing key and a stored empty string both count as empty.
        return "".equals(locationPrefs.getString("list_localities", ""));
    }

    //Sync current localities on change

    public void syncFromPreferences(){
        if(!isLocalitiesEmpty()){
            String locationsString = locationPrefs.getString("list_localities", "");
            // With excludeFieldsWithoutExposeAnnotation, only Locality fields marked @Expose are
            // filled from the JSON.
            Gson gson = new GsonBuilder().serializeNulls().excludeFieldsWithoutExposeAnnotation().create();
            Type token = new TypeToken<ArrayList<Locality>>(){}.getType();
            List<Locality> localities = gson.fromJson(locationsString, token);
            setLocalities(localities);
        }
    }

    /**
     * Stores the raw JSON only; the in-memory list changes only after a later syncFromPreferences.
     */
    public void saveLocalities(String jsonString) {
        SharedPreferences.Editor editor = locationPrefs.edit();
        editor.putString("list_localities", jsonString);
        editor.commit();
    }

    public void setLocality(String city, String subLocality, String subLocality1, String subLocality2){
        SharedPreferences.Editor locationEditPrefs= locationPrefs.edit();
        locationEditPrefs.putString("City", city);
        locationEditPrefs.putString("Locality", subLocality);
        locationEditPrefs.putString("subLocality1", subLocality1);
        locationEditPrefs.putString("subLocality2", subLocality2);
        // commit writes synchronously, so the new values are stored before getProductsByLocality
        // is called.
        locationEditPrefs.commit();

        //Request for latest products
            ProductApiHandler.getProductsByLocality(appContext, null);
    }

    public void setLocalities(List<Locality> localities){
        this.localities = localities;
    }

    public List<Locality> getLocalities(){
        // An empty cache triggers a reload from preferences; if nothing is stored, the empty list
        // is returned.
        if(localities.size() == 0)
            syncFromPreferences();
        return localities;
    }

    public void getSetLocalities(VolleyCallBackInterface volleyCallBackInterface){
        if(!isLocalitiesEmpty()){
            syncFromPreferences();
            // With a stored list, the caller is answered from the cache and
            // LocationApiHandler.setLocalities is still called, but without a callback.
            LocationApiHandler.setLocalities(appContext, null);
            if(volleyCallBackInterface != null)
                volleyCallBackInterface.successCallback(localities);
        }
        else{
            // With nothing stored, the callback is handed to LocationApiHandler.setLocalities, so
            // the caller hears back only through it.
            LocationApiHandler.setLocalities(appContext, volleyCallBackInterface);
        }
    }


    public boolean isLocationSet(){
        // The two literal texts are status values stored in subLocality1, so they do not count as
        // a chosen locality.
        return !"".equals(getSubLocality1()) && getSubLocality1() != null && !getSubLocality1().equals("DETECTING LOCATION") && !getSubLocality1().equals("UNABLE TO DETECT LOCALITY");
    }

    public String getCity(){
        return locationPrefs.getString("City", "");
    }

    public String getSubLocality(){
        return locationPrefs.getString("Locality", "");
    }

    public String getSubLocality1(){
        return locationPrefs.getString("subLocality1", "");
    }

    public String getSubLocality2(){
        return locationPrefs.getString("subLocality2", "");
    }

    public String isLocationServicable(){
        if(isLocationSet())
            if(!isLocalitiesEmpty()){
                List<Locality> locality_list = getLocalities();
                for(int i=0;i<locality_list.size();i++){
                    // The match is exact and case-sensitive, so "Sector 5" matches only a Locality
                    // whose location is exactly "Sector 5".
                    if(locality_list.get(i).getLocation().equals(getSubLocality1())){
                        return "VALID";
                    }
                }
                // Reached when a locality is set but none of the stored localities matches it.
                return "INVALID";
            }
            else
                return "UNKNOWN";
        else
            return "UNKNOWN";
    }
}
