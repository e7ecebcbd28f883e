/*
 * Describes a product linked to another one, with its id, description, quantity, image URL, type
 * and two flags. It is passed between Android components as a Parcelable through the creator from
 * the JsonParcelable base.
 */
package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.JsonParcelable;

import org.codehaus.jackson.annotate.JsonProperty;

@JsonModel
public class RelatedProduct extends JsonParcelable {
    public static final Parcelable.Creator<RelatedProduct> CREATOR = createCreator(RelatedProduct.class);

    private String productId;
    private String description;
    /**
     * A primitive int, so it reads 0 rather than null if never set.
     */
    private int quantity;
    private String imageUrl;
    private String productType;
    private boolean required;
    private boolean shouldPrompt;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * When Jackson reads JSON, this setter is bound to the key "isRequired" instead of the
     * "required" name it would otherwise map to.
     */
    @JsonProperty("isRequired")
    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isShouldPrompt() {
        return shouldPrompt;
    }

    public void setShouldPrompt(boolean shouldPrompt) {
        this.shouldPrompt = shouldPrompt;
    }
}
