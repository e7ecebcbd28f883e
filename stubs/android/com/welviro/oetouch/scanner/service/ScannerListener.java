/*
 * Stand-in for the Bluetooth scanner device and its companion service, which can't be had here:
 * the callback the service calls when its scanners change.
 */
package com.welviro.oetouch.scanner.service;

public interface ScannerListener {

    /**
     * A scanner arrived or left, or the service state changed. Runs on the main thread.
     */
    void onDataChanged();
}
