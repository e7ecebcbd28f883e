/*
 * Enumerates license failure kinds, each tied to a numeric code from 3001 to 3006.
 */
package com.welviro.sdk;

public enum LicenseError {
    NoSubscription(3001),
    MaxDevices(3002),
    UserNotLicensed(3003),
    MaxUserDevices(3004),
    ProductNotLicensed(3005),
    LicenseExpired(3006);

    private final int errorCode;

    private LicenseError(int code) {
        this.errorCode = code;
    }
}
