package com.welviro.sdk.analytics;

import android.content.Context;
import android.os.Build;

import com.welviro.sdk.NovoInstallation;
import com.welviro.sdk.util.AppUtils;
import com.welviro.sdk.util.JsonModel;

/**
 * The device and app build an analytics record comes from.
 */
@JsonModel
public class AnalyticsDevice {

    private String installationId;
    private String model;
    private String systemVersion;
    private String appVersion;

    /**
     * The installation id is the one stored for the app id, null before the device is registered.
     */
    public static AnalyticsDevice currentDevice(Context context, String appId) {
        AnalyticsDevice device = new AnalyticsDevice();
        device.installationId = NovoInstallation.getStoredInstallationId(appId);
        device.model = NovoInstallation.getDeviceModel();
        device.systemVersion = Build.VERSION.RELEASE;
        device.appVersion = AppUtils.appVersion(context).name;
        return device;
    }

    public String getInstallationId() {
        return installationId;
    }

    public String getModel() {
        return model;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }
}
