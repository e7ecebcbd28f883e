/*
 * Holds a printer location's id and name. PrinterLocationList wraps a list of them, so a payload
 * whose list sits under printerLocations maps onto it.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

import java.util.List;

@JsonModel
public class PrinterLocation {
    private String id;
    private String name;

    public PrinterLocation() {
    }

    public PrinterLocation(String id, String name) {
        this.id = id;
        this.name = name;
    }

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

    /**
     * A wrapper whose only property is the list; the list is stored and returned as is, and it may
     * be null.
     */
    @JsonModel
    public static class PrinterLocationList {
        private List<PrinterLocation> printerLocations;

        public List<PrinterLocation> getPrinterLocations() {
            return printerLocations;
        }

        public void setPrinterLocations(List<PrinterLocation> printerLocations) {
            this.printerLocations = printerLocations;
        }
    }
}
