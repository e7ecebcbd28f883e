package com.welviro.oetouch.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.welviro.oetouch.model.SalespersonSettings;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * The salesperson's display and printer preferences, kept on the device as JSON in shared
 * preferences. getInstance answers the questions the pages ask; getSalespersonSettings gives an
 * editable copy that saveSettings stores.
 */
public class OrderSettings {

    private static final String TAG = "OrderSettings";
    private static final String PREFS_NAME = "oetouch.order_settings";
    private static final String KEY_SETTINGS = "salesperson_settings";
    private static final ObjectMapper mapper = new ObjectMapper();

    private static OrderSettings instance;

    private final SalespersonSettings settings;

    private OrderSettings(SalespersonSettings settings) {
        this.settings = settings;
    }

    public static synchronized OrderSettings getInstance(Context context) {
        if (instance == null) {
            instance = new OrderSettings(getSalespersonSettings(context));
        }
        return instance;
    }

    /**
     * A fresh copy of the stored settings, or the defaults when none are stored.
     */
    public static SalespersonSettings getSalespersonSettings(Context context) {
        String json = prefs(context).getString(KEY_SETTINGS, null);
        if (json != null) {
            try {
                return mapper.readValue(json, SalespersonSettings.class);
            } catch (IOException e) {
                Log.w(TAG, "Stored settings could not be read; using the defaults", e);
            }
        }
        return new SalespersonSettings();
    }

    public static synchronized void saveSettings(Context context, SalespersonSettings settings) {
        try {
            prefs(context).edit().putString(KEY_SETTINGS, mapper.writeValueAsString(settings)).apply();
        } catch (IOException e) {
            Log.e(TAG, "Settings could not be saved", e);
        }
        instance = null;
    }

    public boolean isHidePricing() {
        return settings.isHidePricing();
    }

    /**
     * A scanned code is searched for like typed text instead of opening the product it names.
     */
    public boolean isInlineSearchEnabled() {
        return settings.isScanAsDescription();
    }

    public boolean isBidFollowupEnabled() {
        return settings.isPromptForFollowup();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
