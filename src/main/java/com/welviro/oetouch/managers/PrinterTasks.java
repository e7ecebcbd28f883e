/*
 * Builds REST tasks for two reads under the same /sales/printers/locations path: the list of
 * locations, and the printers of one location. Each method builds its GET request and returns it
 * wrapped in a NovoRestTask, typed to the list class its response maps into.
 */
package com.welviro.oetouch.managers;

import com.welviro.oetouch.model.PrinterLocation;
import com.welviro.oetouch.model.SystemPrinter;
import com.welviro.sdk.rest.NovoRestTask;
import com.welviro.sdk.rest.ObjectRequest;
import com.welviro.sdk.tasks.NovoTask;

/**
 * Loads the branch printer locations and their printers that a salesperson picks in the settings.
 */
public class PrinterTasks {

    public static NovoTask getPrinterLocationsTask() {
        ObjectRequest<PrinterLocation.PrinterLocationList> request =
                ObjectRequest.GET("/sales/printers/locations", PrinterLocation.PrinterLocationList.class);
        return new NovoRestTask<>(request);
    }

    public static NovoTask getPrintersTask(String locationId) {
        // locationId is appended as a path segment, so a location "7" gives
        // /sales/printers/locations/7/printers.
        ObjectRequest<SystemPrinter.SystemPrinterList> request =
                ObjectRequest.GET("/sales/printers/locations", SystemPrinter.SystemPrinterList.class)
                        .appendPathComponent(locationId)
                        .appendPathComponent("printers");
        return new NovoRestTask<>(request);
    }
}
