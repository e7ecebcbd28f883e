/*
 * Holds a product's technical specifications as title and value pairs and its external links as
 * title and url pairs, in two lists stored as given. Extending JsonParcelable with a CREATOR lets
 * the whole set go into a Parcel, and the two nested types are plain beans.
 */
package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.JsonParcelable;

import java.util.List;

@JsonModel
public class ProductSpecifications extends JsonParcelable {
    /**
     * Android locates a Parcelable's creator through a public static field with this exact name.
     */
    public static final Parcelable.Creator<ProductSpecifications> CREATOR =
            createCreator(ProductSpecifications.class);

    private List<TechSpec> techSpecs;
    private List<ExternalLink> externalLinks;

    public List<TechSpec> getTechSpecs() {
        return techSpecs;
    }

    public void setTechSpecs(List<TechSpec> techSpecs) {
        this.techSpecs = techSpecs;
    }

    public List<ExternalLink> getExternalLinks() {
        return externalLinks;
    }

    public void setExternalLinks(List<ExternalLink> externalLinks) {
        this.externalLinks = externalLinks;
    }

    /**
     * One specification line; both texts are stored as given and may be null.
     */
    @JsonModel
    public static class TechSpec {
        private String title;
        private String value;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * One link; url is plain text, and nothing here checks its format.
     */
    @JsonModel
    public static class ExternalLink {
        private String title;
        private String url;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
