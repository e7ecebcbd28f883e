package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

/**
 * The pack a product is sold in: sellPackQty units of sellPackUOM.
 */
@JsonModel
public class ProductPackInfo {
    private int sellPackQty;
    private String sellPackUOM;

    public int getSellPackQty() {
        return sellPackQty;
    }

    public void setSellPackQty(int sellPackQty) {
        this.sellPackQty = sellPackQty;
    }

    public String getSellPackUOM() {
        return sellPackUOM;
    }

    public void setSellPackUOM(String sellPackUOM) {
        this.sellPackUOM = sellPackUOM;
    }
}
