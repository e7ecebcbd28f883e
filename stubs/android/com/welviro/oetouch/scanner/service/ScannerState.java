/*
 * Stand-in for the Bluetooth scanner device and its companion service, which can't be had here:
 * the service state at one moment, as ScannerManager.getState reports it.
 */
package com.welviro.oetouch.scanner.service;

public class ScannerState {

    private final boolean companionMissing;
    private final boolean connected;
    private final Exception error;

    ScannerState(boolean companionMissing, boolean connected, Exception error) {
        this.companionMissing = companionMissing;
        this.connected = connected;
        this.error = error;
    }

    /**
     * True when the companion app that runs the scanner service is not installed.
     */
    public boolean isCompanionMissing() {
        return companionMissing;
    }

    /**
     * The last error the service reported, or null.
     */
    public Exception getError() {
        return error;
    }

    public boolean isConnected() {
        return connected;
    }
}
