/*
 * Describes one branch as a bean that can pass between Android components through the CREATOR
 * built by JsonParcelable.createCreator, and groups several branches in BranchList for
 * ItemsWrapper consumers. Accessors only store and return fields; nothing is derived or validated.
 */
package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.model.ItemsWrapper;
import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.JsonParcelable;

import java.util.List;

/**
 * A branch location. Latitude and longitude are null when the branch has no coordinates.
 */
@JsonModel
public class Branch extends JsonParcelable {
    /**
     * Android looks up a Parcelable's creator through a public static field named CREATOR, so
     * renaming or removing this field breaks unparcelling of Branch.
     */
    public static final Parcelable.Creator<Branch> CREATOR = createCreator(Branch.class);

    private String name;
    private Address address;
    private String phone;
    private String weekdayHours;
    private String weekendHours;
    /**
     * Boxed Double, and unboxing a null into a double throws, so test both latitude and longitude
     * before using them.
     */
    private Double latitude;
    private Double longitude;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getWeekdayHours() {
        return weekdayHours;
    }

    public void setWeekdayHours(String weekdayHours) {
        this.weekdayHours = weekdayHours;
    }

    public String getWeekendHours() {
        return weekendHours;
    }

    public void setWeekendHours(String weekendHours) {
        this.weekendHours = weekendHours;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    @JsonModel
    public static class BranchList implements ItemsWrapper<Branch> {
        /**
         * Null until set, so getItems can return null rather than an empty list.
         */
        private List<Branch> items;

        @Override
        public List<Branch> getItems() {
            return items;
        }

        public void setItems(List<Branch> items) {
            this.items = items;
        }
    }
}
