/*
 * Holds one catalogue category as a parcelable bean and groups categories in DrillList for
 * ItemsWrapper consumers. Accessors only store and return fields.
 */
package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.model.ItemsWrapper;
import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.JsonParcelable;

import java.util.List;

/**
 * A catalogue category; one with sub-drills opens them, the others search their products.
 */
@JsonModel
public class Drill extends JsonParcelable {
    /**
     * Must stay a public static field named CREATOR for Android to unparcel Drill.
     */
    public static final Parcelable.Creator<Drill> CREATOR = createCreator(Drill.class);

    private String id;
    private String description;
    /**
     * subDrillCount is an int read as received, so a category that reports no children reads 0.
     */
    private int subDrillCount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getSubDrillCount() {
        return subDrillCount;
    }

    public void setSubDrillCount(int subDrillCount) {
        this.subDrillCount = subDrillCount;
    }

    /**
     * The drill list shows drills through an ArrayAdapter, which displays toString.
     */
    @Override
    public String toString() {
        // Returns the description unchanged, so a category with no description gives null here.
        return description;
    }

    @JsonModel
    public static class DrillList implements ItemsWrapper<Drill> {
        private List<Drill> items;

        @Override
        public List<Drill> getItems() {
            return items;
        }

        public void setItems(List<Drill> items) {
            this.items = items;
        }
    }
}
