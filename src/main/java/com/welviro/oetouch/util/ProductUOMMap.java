/*
 * Maps product ids to UOM objects holding a unit name and a quantity, kept in insertion order. The
 * map flattens into a Parcel as a count, then an id, unit and quantity per entry. CREATOR reads
 * the same three values back, in the same order, into fresh UOM objects, so writeToParcel and
 * createFromParcel must change together. Only unit and quantity cross the Parcel; any other UOM
 * fields come back as the no-argument constructor leaves them.
 */
package com.welviro.oetouch.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.welviro.oetouch.model.ProductUOMTable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The quantity and unit chosen for each product id on a list page, kept across recreation in the
 * page's saved state. It holds the map rather than being one, because a Parcel writes any Map as
 * a plain HashMap.
 */
public class ProductUOMMap implements Parcelable {

    public static final Parcelable.Creator<ProductUOMMap> CREATOR = new Parcelable.Creator<ProductUOMMap>() {
        @Override
        public ProductUOMMap createFromParcel(Parcel in) {
            ProductUOMMap map = new ProductUOMMap();
            // The count written first tells how many id/unit/quantity triples follow. Reading must
            // take exactly that many, in the written order.
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                String productId = in.readString();
                ProductUOMTable.UOM uom = new ProductUOMTable.UOM();
                uom.setUom(in.readString());
                // writeValue and readValue together carry a null quantity through as null, which
                // writeInt could not.
                uom.setQuantity((Integer) in.readValue(Integer.class.getClassLoader()));
                map.put(productId, uom);
            }
            return map;
        }

        @Override
        public ProductUOMMap[] newArray(int size) {
            return new ProductUOMMap[size];
        }
    };

    /**
     * A LinkedHashMap keeps insertion order, and writeToParcel walks it, so a restored map lists
     * products in their original order.
     */
    private final Map<String, ProductUOMTable.UOM> uoms = new LinkedHashMap<>();

    public ProductUOMTable.UOM get(String productId) {
        return uoms.get(productId);
    }

    public void put(String productId, ProductUOMTable.UOM uom) {
        uoms.put(productId, uom);
    }

    public void remove(String productId) {
        uoms.remove(productId);
    }

    public void clear() {
        uoms.clear();
    }

    public int size() {
        return uoms.size();
    }

    /**
     * This is the map's live key view: removing a key through it removes that entry.
     */
    public Set<String> keySet() {
        return uoms.keySet();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(uoms.size());
        for (Map.Entry<String, ProductUOMTable.UOM> entry : uoms.entrySet()) {
            out.writeString(entry.getKey());
            // Every stored value must be non-null, because its unit and quantity are read here.
            out.writeString(entry.getValue().getUom());
            out.writeValue(entry.getValue().getQuantity());
        }
    }
}
