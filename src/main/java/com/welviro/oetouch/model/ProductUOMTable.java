/*
 * Holds a product's units of measure together with a list of default positions, one slot per kind
 * of transaction, and resolves which unit applies to each kind. When no stored unit fits,
 * getUomForType and getLowestUom return a freshly made unit "ea" with quantity 1 instead of null.
 * findUom returns null in that case.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;

import java.util.List;

public class ProductUOMTable {

	private List<Integer> defaults;
	private List<UOM> uoms;

	/**
	 * Each constant's index is its slot in the defaults list.
	 */
	public enum DefaultType {
		Sales		(0),
		Purchasing 	(1),
		Transfer	(2),
		Adjustment	(3),
		Inventory	(4);

		private int index;

		DefaultType(int index) {
			this.index = index;
		}

		public int getIndex() {
			return index;
		}
	}

	public void setDefaults(List<Integer> defaults) {
		this.defaults = defaults;
	}

	public List<Integer> getDefaults() {
		return defaults;
	}

	/**
	 * Defaults holds 1-based positions into uoms. With defaults [2, 1], Sales reads slot 0, gets 2
	 * and returns uoms.get(1). Both lists must be set before this is called.
	 */
	public UOM getUomForType(DefaultType type) {
		UOM foundUom = null;

		int idx = type.getIndex();
		if (idx < defaults.size()) {
			idx = defaults.get(idx) - 1;
		} else {
			// A type whose slot lies beyond the end of defaults uses the first unit.
			idx = 0;
		}

		// A stored position past the end of uoms also falls back to the first unit.
		if (idx >= uoms.size()) {
			idx = 0;
		}

		if (idx >= 0 && idx < uoms.size()) {
			foundUom = uoms.get(idx);
		} else {
			// Reached when the stored default is 0 or less, which gives a negative position, or
			// when uoms is empty.
			foundUom = new UOM();
			foundUom.setQuantity(1);
			foundUom.setUom("ea");
		}
		return foundUom;
	}

    public UOM getLowestUom() {
        // The uoms are returned in order from lowest to highest, so take the first one
        if (CollectionUtils.hasItems(this.uoms)) {
            return this.uoms.get(0);
        } else {
            // A null or empty list yields a new "ea" unit of quantity 1, a fresh object on each
            // call.
            UOM foundUom = new UOM();
            foundUom.setQuantity(1);
            foundUom.setUom("ea");
            return foundUom;
        }
    }

	public void setUoms(List<UOM> uoms) {
		this.uoms = uoms;
	}

	public List<UOM> getUoms() {
		return uoms;
	}

	/**
	 * Returns the first unit whose code equals uomCode exactly, case included. Returns null when
	 * uoms is null, when the code is null or empty, or when nothing matches.
	 */
	public UOM findUom(String uomCode) {
		if (uoms != null) {
			if (!StringUtils.isNullOrEmpty(uomCode)) {
				for (UOM uom : uoms) {
					if (uom.getUom().equals(uomCode)) {
						return uom;
					}
				}
			}
		}
		return null;
	}

	@Override
	public String toString() {
		// Produces text such as UOMS: [(1: ea)], then a line break and Defaults: [1]. The space
		// flag puts a comma before every entry but the first, and both lists must be non-null.
		StringBuilder sb = new StringBuilder();
		boolean space = false;

		// uoms
		sb.append("UOMS: [");
		for (UOM uom : uoms) {
			if (space) {
				sb.append(", ");
			} else {
				space = true;
			}
			sb.append("(");
			sb.append(uom.getQuantity());
			sb.append(": ");
			sb.append(uom.getUom());
			sb.append(")");
		}
		sb.append("]");
		sb.append("\n");

		space = false;

		// defaults
		sb.append("Defaults: [");
		for (Integer uomDefault : defaults) {
			if (space) {
				sb.append(", ");
			} else {
				space = true;
			}
			sb.append(uomDefault);
		}
		sb.append("]");

		return sb.toString();
	}

	public static class UOM {
		private String uom;
		private Integer quantity;

		public String getUom() {
			return uom;
		}

		public void setUom(String uom) {
			this.uom = uom;
		}

		public void setQuantity(Integer quantity) {
			this.quantity = quantity;
		}

		public Integer getQuantity() {
			return quantity;
		}
	}
}
