/*
 * Stand-in for the Bluetooth scanner device and its companion service, which can't be had here:
 * one scanner as the companion service reports it.
 */
package com.welviro.oetouch.scanner;

/**
 * A scanner known to the companion service. Model and version stay null when the scanner doesn't
 * report them.
 */
public class ScannerInfo {

    private final String deviceName;
    private final String model;
    private final String version;
    private final int batteryLevel;

    public ScannerInfo(String deviceName, String model, String version, int batteryLevel) {
        this.deviceName = deviceName;
        this.model = model;
        this.version = version;
        this.batteryLevel = batteryLevel;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getModel() {
        return model;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Percent, 0 to 100.
     */
    public int getBatteryLevel() {
        return batteryLevel;
    }
}
