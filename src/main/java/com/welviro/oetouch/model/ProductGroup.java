/*
 * Describes one product group with an id, a name, a product count, an alternate customer name, its
 * items and a view-only flag. It can be handed between Android components as a Parcelable through
 * the creator built by the JsonParcelable base. A nested comparator sorts groups by name. A nested
 * wrapper exposes a list of groups through the ItemList interface and checks whether a given name
 * is present.
 */
package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.model.ItemList;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.JsonParcelable;

import java.util.Comparator;
import java.util.List;

@JsonModel
public class ProductGroup extends JsonParcelable {
    /**
     * Android looks up this public static CREATOR field to rebuild instances from a Parcel;
     * createCreator builds it for this exact class.
     */
    public static final Parcelable.Creator<ProductGroup> CREATOR = createCreator(ProductGroup.class);

    public static class NameComparator implements Comparator<ProductGroup> {
        @Override
        public int compare(ProductGroup productGroup, ProductGroup productGroup2) {
            return compareByName(productGroup, productGroup2);
        }

        /**
         * Null names sort before every non-null name, and two null names compare equal. Otherwise
         * names compare ignoring case, so "Bolts" and "bolts" tie, and a group with no name comes
         * first in an ascending sort.
         */
        public int compareByName(final ProductGroup productGroup, final ProductGroup productGroup2) {
            final String name1 = productGroup.getName();
            final String name2 = productGroup2.getName();
            if (name1 == null && name2 == null) {
                return 0;
            } else if (name1 == null) {
                return -1;
            } else if (name2 == null) {
                return 1;
            } else {
                return name1.compareToIgnoreCase(name2);
            }
        }
    }

    private String id;
    private String name;
    private Integer productCount;
    private String alternateCustomerName;
    private List<ProductGroupItem> items;
    private boolean viewOnly;

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public Integer getProductCount() {
        return productCount;
    }

    public void setProductCount(final Integer productCount) {
        this.productCount = productCount;
    }

    public String getAlternateCustomerName() {
        return alternateCustomerName;
    }

    public void setAlternateCustomerName(String alternateCustomerName) {
        this.alternateCustomerName = alternateCustomerName;
    }

    public boolean isViewOnly() {
        return viewOnly;
    }

    public void setViewOnly(boolean viewOnly) {
        this.viewOnly = viewOnly;
    }

    public List<ProductGroupItem> getItems() {
        return items;
    }

    public void setItems(final List<ProductGroupItem> items) {
        this.items = items;
    }

    /**
     * getItems and getGroups return the same stored list, so code using the ItemList view and code
     * calling getGroups see and change one list.
     */
    public static class ProductGroupList implements ItemList<ProductGroup> {
        private List<ProductGroup> groups;

        public List<ProductGroup> getGroups() {
            return groups;
        }

        public void setGroups(final List<ProductGroup> groups) {
            this.groups = groups;
        }

        @Override
        public List<ProductGroup> getItems() {
            return groups;
        }

        /**
         * Unlike the comparator, this match is exact and case-sensitive. It returns false for a
         * null or empty list, skips groups whose name is null, and never matches a null groupName,
         * since equals(null) is false.
         */
        public boolean hasGroupWithName(final String groupName) {
            boolean exists = false;
            if (!CollectionUtils.isEmpty(groups)) {
                for (final ProductGroup group : groups) {
                    if (group.name != null && group.name.equals(groupName)) {
                        exists = true;
                        break;
                    }
                }
            }
            return exists;
        }
    }
}
