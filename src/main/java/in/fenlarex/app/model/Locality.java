package in.fenlarex.app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A locality the shop serves, as listed by /customer/localities/, e.g. {"location": "Powai",
 * "city": "Mumbai"}.
 */
public class Locality {

    @Expose
    @SerializedName("location")
    private String location;

    @Expose
    @SerializedName("city")
    private String city;

    public String getLocation() {
        return location;
    }

    public String getCity() {
        return city;
    }
}
