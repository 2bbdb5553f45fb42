/*
 * Holds one address as plain mutable fields, each with a getter and a setter that store the value
 * unchecked, so any text field may be null and id stays 0 until set. Implementing Serializable
 * lets a whole instance be written through Java serialization, for example with putSerializable
 * into a Bundle, as long as every field stays serializable.
 */
package in.fenlarex.app.model;

import java.io.Serializable;

/**
 * A delivery address of the customer. The street holds the locality; the id is the backend's.
 */
public class Address implements Serializable {

    private int id;
    private String name;
    private String house;
    private String street;
    private String landmark;
    private String city;
    private String phone;

    /**
     * An explicit no-argument constructor lets callers build an empty address and then fill it
     * through the setters.
     */
    public Address() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHouse() {
        return house;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getLandmark() {
        return landmark;
    }

    public void setLandmark(String landmark) {
        this.landmark = landmark;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
