/*
 * A catalogue product mapped from JSON by Gson, using the key in each @SerializedName. count has
 * no @Expose, so a Gson instance that filters on @Expose neither reads nor writes it, and it is
 * set locally through setCount. Products sort by compareTo: higher display_order first, then by
 * name ignoring case. Because the class is Serializable, serializing a Product also serializes its
 * options list, whose elements must therefore be Serializable too.
 */
package in.fenlarex.app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Product implements Serializable,Comparable {

    @Expose
    @SerializedName("id")
    private String productId;
    @Expose
    @SerializedName("code")
    private String code;
    @Expose
    @SerializedName("categories")
    private List<Integer> categoryIds;
    @Expose
    @SerializedName("image")
    private String imageUrl;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("SKU")
    private String sku;
    @Expose
    @SerializedName("store")
    private int store;
    @Expose
    @SerializedName("price")
    private float cost = 0;
    @Expose
    @SerializedName("stepper_quantity")
    private float quantity = 0;
    /**
     * Stays "gm" when the JSON has no display_unit key.
     */
    @Expose
    @SerializedName("display_unit")
    private String unit = "gm";
    private Integer count = 0;

    @Expose
    @SerializedName("options")
    private List<Option> options = new ArrayList<Option>();

    @Expose
    @SerializedName("display_order")
    private float weight = 0;



    public List<Option> getOptions() {
        return options;
    }


    public float getWeight() {
        return weight;
    }

    public String getProductId() {
        return productId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUnit() {
        return unit;
    }

    public int getStore() {
        return store;
    }

    public int getCount() { return count; }

    public float getQuantity() { return quantity; }

    /** The pack size as a row shows it: a whole size without a fraction (500), else with it (0.5). */
    public String getQuantityText() {
        return quantity % 1 == 0 ? String.valueOf((int) quantity) : String.valueOf(quantity);
    }

    public String getName() {
        return name;
    }

    public String getSku() {
        return sku;
    }

    public float getCost() {
        return cost;
    }

    public String getCode() {
        return code;
    }

    public List<Integer> getCategoryIds() {
        return categoryIds;
    }

    public Product() {
    
    }

    /**
     * Takes an int and stores it into the float field, so fractional display orders can only come
     * from JSON.
     */
    public void setWeight(int weight) { this.weight = weight; }

    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

    public void setProductId(String productId) { this.productId = productId; }


    public void setName(String name) { this.name = name; }

    public void setSku(String sku) { this.sku = sku; }

    public void setCost(float cost) { this.cost = cost; }

    public void setCategoryIds(List<Integer> categoryIds) { this.categoryIds = categoryIds; }

    public void setStore(int store) { this.store = store; }

    public void setQuantity(float quantity) { this.quantity = quantity; }

    public void setUnit(String unit) { this.unit = unit; }

    public void setCount(int count) { this.count = count; }

    public void setOptions(List<Option> options) { this.options = options; }


    public void setCode(String code) { this.code = code; }


    @Override
    public String toString() {
        return name;
    }

    /**
     * Scans options in list order and returns the index of the first one whose id equals the given
     * value, or -1 when none match or the list is empty. Both sides are boxed Integers compared
     * with equals, so ids match by value and not by identity.
     */
    public int getPositionOfOptionValue(int option) {
        int index = 0;
        for (Option temp_option : getOptions()) {
            if (Integer.valueOf(temp_option.getOptionId()).equals(option)) {
                return index;
            }
            index++;
        }

        return -1;
    }

    /**
     * Orders by weight in descending order, so weight 5 sorts before weight 2. On equal weights it
     * compares lowercased names, so "apple" sorts before "Banana". If either weight is NaN, none
     * of the three tests holds and the result is 0. Passing anything other than a Product throws
     * ClassCastException at the cast.
     */
    @Override
    public int compareTo(Object o) {
        Product other = (Product) o;
        return this.weight > other.getWeight() ? -1 :
                (this.weight < other.getWeight() ? 1 :
                        (this.weight == other.getWeight() ? this.getName().toLowerCase().compareTo(other.getName().toLowerCase()) : 0));
    }
}
