/*
 * Wraps a private SharedPreferences store named InnovoSDK that holds SDK settings: raw strings,
 * the push registration id, the fingerprint flag, and objects cached as JSON under a key built
 * from their class's simple name. The open factory builds the instance. The constructor prepares a
 * Jackson mapper and then purges cached user and token entries, so each new instance starts
 * without the previous session's user data. Every write goes through apply, which commits
 * asynchronously.
 */
package com.welviro.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.welviro.sdk.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class SdkSettings {
    /**
     * Fixed token-information keys that clearUserCache removes on every construction, whether or
     * not they are present.
     */
    private static final String[] tokenInfoKeys = new String[] {
            "com.innovo.sdk:TokenInformationTokenKey",
            "com.innovo.sdk:TokenInformationUsernameKey",
            "com.innovo.sdk:TokenInformationSubscriberIdKey",
            "com.innovo.sdk:TokenInformationLicenseCheckDateKey",
            "com.innovo.sdk:TokenInformationAccountIdKey"
    };

    private SharedPreferences preferences;
    private ObjectMapper mapper;

    public static SdkSettings open(Context context) {
        return new SdkSettings(context.getSharedPreferences("InnovoSDK", Context.MODE_PRIVATE));
    }

    private SdkSettings(SharedPreferences preferences) {
        this.preferences = preferences;

        JsonFactory f = new JsonFactory();
        // Stops the generator from closing the output target when it finishes writing.
        f.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
        mapper = new ObjectMapper(f);
        // Lets JSON with properties that match no field still load, skipping those properties
        // rather than throwing.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        clearUserCache();
    }

    public String getString(String key) {
        // Returns null when the key is absent.
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor writer = this.preferences.edit();
        writer.putString(key, value);
        writer.apply();
    }

    public String getPushRegistrationId() {
        // Returns an empty string, not null, when no id is stored.
        return this.preferences.getString("com.welviro.sdk:PushRegistrationId", "");
    }

    public void setPushRegistrationId(String value) {
        SharedPreferences.Editor writer = this.preferences.edit();
        writer.putString("com.welviro.sdk:PushRegistrationId", value);
        writer.apply();
    }

    public boolean isFingerprintEnabled() {
        return this.preferences.getBoolean("com.welviro.sdk:UseFingerprint", false);
    }

    public void setFingerprintEnabled(boolean enabled) {
        SharedPreferences.Editor writer = this.preferences.edit();
        writer.putBoolean("com.welviro.sdk:UseFingerprint", enabled);
        writer.apply();
    }

    public void cacheObject(Object obj) {
        // A null object is ignored, leaving any earlier cached value in place.
        if (obj == null) return;

        // The key uses only the simple name, so two classes with the same simple name in different
        // packages share one slot and overwrite each other.
        String key = keyFor(obj.getClass());

        try {
            String json = mapper.writeValueAsString(obj);
            SharedPreferences.Editor writer = this.preferences.edit();
            writer.putString(key, json);
            writer.apply();
        }
        catch (IOException ex) {
            // A serialization failure is logged and swallowed, and the stored value is left
            // unchanged.
            Log.e("SDKSettings", "Error caching object: " + key, ex);
        }
    }

    @SuppressWarnings({"unchecked", "unused"})
    public <T> T loadObject(Class<T> clazz) {
        String key = keyFor(clazz);
        String json = this.preferences.getString(key, null);

        Object result = null;
        // A missing or empty entry yields null, and so does JSON that cannot be read.
        if (!StringUtils.isNullOrEmpty(json)) {
            try {
                result = mapper.readValue(json, clazz);
            } catch (IOException ex) {
                Log.e("SDKSettings", "Error reading cached object: " + key, ex);
            }
        }

        return (T)result;
    }

    public void removeObject(Class<?> clazz) {
        String key = keyFor(clazz);
        SharedPreferences.Editor writer = this.preferences.edit();
        writer.remove(key);
        writer.apply();
    }

    private String keyFor(Class<?> clazz) {
        // For example, a class whose simple name is Item gives com.welviro.sdk:cache:Item.
        return "com.welviro.sdk:cache:" + clazz.getSimpleName();
    }

    private void clearUserCache() {
        // Keys are gathered first and then removed through a single editor, so the map returned by
        // getAll is not changed while it is being iterated.
        List<String> removeKeys = new ArrayList<>();
        Map<String, ?> prefMap = this.preferences.getAll();

        for (String key : prefMap.keySet()) {
            // Only keys with the com.innovo.sdk:User prefix are removed; objects cached under
            // com.welviro.sdk:cache: survive.
            if (key.startsWith("com.innovo.sdk:User")) {
                removeKeys.add(key);
            }
        }

        SharedPreferences.Editor writer = this.preferences.edit();
        for (String key : removeKeys) {
            writer.remove(key);
        }

        for (String key : SdkSettings.tokenInfoKeys) {
            writer.remove(key);
        }

        writer.apply();
    }

}
