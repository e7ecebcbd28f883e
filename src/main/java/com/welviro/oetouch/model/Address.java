package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.StringUtils;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A postal address: locality is the city and region the state.
 */
@JsonModel
public class Address {
    private String addressLine1;
    private String addressLine2;
    private String locality;
    private String region;
    private String postalCode;

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public String getLocality() {
        return locality;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    /**
     * Copies an address, so edits to the copy leave the source alone. A null source gives null.
     */
    public static Address parse(Address source) {
        if (source == null) {
            return null;
        }
        Address copy = new Address();
        copy.addressLine1 = source.addressLine1;
        copy.addressLine2 = source.addressLine2;
        copy.locality = source.locality;
        copy.region = source.region;
        copy.postalCode = source.postalCode;
        return copy;
    }

    /**
     * True when no line, city, state or ZIP holds any text.
     */
    @JsonIgnore
    public boolean isEmpty() {
        return StringUtils.isNullOrEmpty(addressLine1) && StringUtils.isNullOrEmpty(addressLine2)
                && StringUtils.isNullOrEmpty(locality) && StringUtils.isNullOrEmpty(region)
                && StringUtils.isNullOrEmpty(postalCode);
    }
}
