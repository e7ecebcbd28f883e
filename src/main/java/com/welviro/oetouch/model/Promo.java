/*
 * Models a promotion as an id, a name and a description, read from JSON. The nested PromoList
 * wraps a list of promotions and returns that same list both from getPromos and as its
 * ItemsWrapper items.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.model.ItemsWrapper;
import com.welviro.sdk.util.JsonModel;

import java.util.List;

/**
 * A current promotion; its id is the promoid a product search filters on.
 */
@JsonModel
public class Promo {
    private String id;
    private String name;
    private String description;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @JsonModel
    public static class PromoList implements ItemsWrapper<Promo> {
        private List<Promo> promos;

        public List<Promo> getPromos() {
            return promos;
        }

        public void setPromos(List<Promo> promos) {
            this.promos = promos;
        }

        @Override
        public List<Promo> getItems() {
            // Returns the field itself, the same list getPromos gives, so a change made through
            // either one is seen by both.
            return promos;
        }
    }
}
