package in.fenlarex.app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A choice offered on a product, e.g. {"id": 3, "name": "Cut in cubes", "values": {"1": "Small",
 * "2": "Large"}}. The values keep the order the server sends them in.
 */
public class Option implements Serializable {

    @Expose
    @SerializedName("id")
    private int optionId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("values")
    private LinkedHashMap<Integer, String> values = new LinkedHashMap<Integer, String>();

    public int getOptionId() {
        return optionId;
    }

    public String getName() {
        return name;
    }

    public Map<Integer, String> getValues() {
        return values;
    }
}
