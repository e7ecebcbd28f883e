/*
 * Pairs a printer id with a name. A nested list type carries the available printers together with
 * one boolean flag.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

@JsonModel
public class SystemPrinter {
    private String id;
    private String name;

    /**
     * Delegates to the two-argument constructor with nulls, leaving both fields null. Jackson uses
     * this no-argument form to create instances before calling the setters.
     */
    public SystemPrinter() {
        this(null, null);
    }

    public SystemPrinter(final String id, final String name) {
        this.id = id;
        this.name = name;
    }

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

    public static class SystemPrinterList {
        private List<SystemPrinter> printers;
        private boolean eclipseForms;

        public List<SystemPrinter> getPrinters() {
            return printers;
        }

        public void setPrinters(final List<SystemPrinter> printers) {
            this.printers = printers;
        }

        public boolean isEclipseForms() {
            return eclipseForms;
        }

        /**
         * Binds the setter to the JSON key "isEclipseForms" rather than "eclipseForms".
         */
        @JsonProperty("isEclipseForms")
        public void setEclipseForms(final boolean eclipseForms) {
            this.eclipseForms = eclipseForms;
        }
    }
}
