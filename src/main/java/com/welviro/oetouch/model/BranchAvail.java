/*
 * Carries one branch's stock of a product as a quantity, unit of measure and date, and groups
 * several in BranchAvailList for ItemsWrapper consumers. Unlike Branch it is not parcelable, and
 * each accessor only reads or writes its field.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.model.ItemsWrapper;
import com.welviro.sdk.util.JsonModel;

import java.util.Date;
import java.util.List;

/**
 * Availability of one product at one branch; branch is the branch id.
 */
@JsonModel
public class BranchAvail {
    private String branch;
    private String name;
    private String phone;
    private Address address;
    /**
     * availQty is an int, so an absent value reads 0, which cannot be told apart from a real zero
     * in stock.
     */
    private int availQty;
    private String availUom;
    /**
     * Date is mutable and the getter returns the stored instance, so changing the returned Date
     * changes this object.
     */
    private Date availDate;

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public int getAvailQty() {
        return availQty;
    }

    public void setAvailQty(int availQty) {
        this.availQty = availQty;
    }

    public String getAvailUom() {
        return availUom;
    }

    public void setAvailUom(String availUom) {
        this.availUom = availUom;
    }

    public Date getAvailDate() {
        return availDate;
    }

    public void setAvailDate(Date availDate) {
        this.availDate = availDate;
    }

    @JsonModel
    public static class BranchAvailList implements ItemsWrapper<BranchAvail> {
        private List<BranchAvail> items;

        @Override
        public List<BranchAvail> getItems() {
            return items;
        }

        public void setItems(List<BranchAvail> items) {
            this.items = items;
        }
    }
}
